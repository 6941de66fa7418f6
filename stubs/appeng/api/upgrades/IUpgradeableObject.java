// Stand-in for AE2's API (appeng.api.upgrades.IUpgradeableObject): an object with upgrade card slots.
package appeng.api.upgrades;

import net.minecraft.world.level.ItemLike;

public interface IUpgradeableObject {
    IUpgradeInventory getUpgrades();

    default int getInstalledUpgrades(ItemLike upgradeCard) {
        return getUpgrades().getInstalledUpgrades(upgradeCard);
    }
}
