// Stand-in for AE2's API (appeng.api.networking.ticking.TickingRequest): the rate range a tickable asks for.
package appeng.api.networking.ticking;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping, boolean canBeAlerted) {
}
