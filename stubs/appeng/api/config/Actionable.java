// Stand-in for AE2's API (appeng.api.config.Actionable): whether a storage call commits or only simulates.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
