// Stand-in for AE2's API (appeng.api.upgrades.MachineUpgradesChanged): called when a machine's cards change.
package appeng.api.upgrades;

@FunctionalInterface
public interface MachineUpgradesChanged {
    void onUpgradesChanged();
}
