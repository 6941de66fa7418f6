// Stand-in for AE2's API (appeng.api.networking.ticking.TickRateModulation): how a tickable wants its rate changed.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    /** Tick again after the minimum rate. */
    URGENT,
    /** Two ticks sooner, down to the minimum. */
    FASTER,
    SAME,
    /** One tick later, up to the maximum. */
    SLOWER,
    /** Tick again after the maximum rate. */
    IDLE
}
