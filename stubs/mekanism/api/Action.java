// Stand-in for Mekanism's API (mekanism.api.Action): whether a handler call changes contents or only reports.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }
}
