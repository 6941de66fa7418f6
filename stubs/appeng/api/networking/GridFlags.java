// Stand-in for AE2's API (appeng.api.networking.GridFlags): flags a grid node is configured with.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
