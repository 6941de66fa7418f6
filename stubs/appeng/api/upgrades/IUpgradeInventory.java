// Stand-in for AE2's API (appeng.api.upgrades.IUpgradeInventory): the upgrade card slots of a machine.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    /** How many of this card are installed. */
    int getInstalledUpgrades(ItemLike upgradeCard);

    void writeToNBT(CompoundTag tag, String name);

    void readFromNBT(CompoundTag tag, String name);
}
