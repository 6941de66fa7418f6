// Stand-in for AE2's API (appeng.api.upgrades.UpgradeInventories): creates upgrade inventories for machines.
package appeng.api.upgrades;

import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class UpgradeInventories {
    private UpgradeInventories() {
    }

    /** Slots holding one card each; a card goes in only while fewer than its maximum for this machine are installed. */
    public static IUpgradeInventory forMachine(ItemLike machineType, int maxUpgrades, MachineUpgradesChanged changeCallback) {
        return new MachineUpgradeInventory(machineType.m_5456_(), maxUpgrades, changeCallback);
    }

    private static final class MachineUpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
        private final Item machine;
        private final MachineUpgradesChanged changeCallback;

        MachineUpgradeInventory(Item machine, int slots, MachineUpgradesChanged changeCallback) {
            super(null, slots, 1);
            this.machine = machine;
            this.changeCallback = changeCallback;
        }

        @Override
        protected void onContentsChanged(int slot) {
            changeCallback.onUpgradesChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (stack.m_41619_()) return false;
            int max = Upgrades.getMaxInstallable(stack.m_41720_(), machine);
            ItemStack current = getStackInSlot(slot);
            // A card already in this slot does not count against its own replacement.
            int installed = getInstalledUpgrades(stack.m_41720_()) - (current.m_150930_(stack.m_41720_()) ? current.m_41613_() : 0);
            return installed < max;
        }

        @Override
        public int getInstalledUpgrades(ItemLike upgradeCard) {
            Item card = upgradeCard.m_5456_();
            int count = 0;
            for (int i = 0; i < size(); i++) {
                ItemStack stack = getStackInSlot(i);
                if (stack.m_150930_(card)) count += stack.m_41613_();
            }
            return count;
        }
    }
}
