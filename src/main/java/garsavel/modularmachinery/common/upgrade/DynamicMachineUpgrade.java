package garsavel.modularmachinery.common.upgrade;

import garsavel.modularmachinery.common.tiles.TileUpgradeBus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * An upgrade tied to one stack in one slot of one bus. Its state comes from the stack's item
 * data; it is not merged with other stacks and stops counting once its slot empties.
 */
public abstract class DynamicMachineUpgrade extends MachineUpgrade {
    protected ItemStack owner = ItemStack.f_41583_;
    protected CompoundTag itemData = new CompoundTag();

    protected DynamicMachineUpgrade(UpgradeType type) {
        super(type);
    }

    /** A copy bound to {@code owner}, keeping handlers and data. */
    public abstract DynamicMachineUpgrade copy(ItemStack owner);

    @Override
    public DynamicMachineUpgrade copy() {
        return copy(owner);
    }

    protected <T extends DynamicMachineUpgrade> T copyDynamicInto(T copy, ItemStack newOwner) {
        copy.owner = newOwner == null ? ItemStack.f_41583_ : newOwner;
        copy.itemData = itemData.m_6426_();
        return copyStateInto(copy);
    }

    /** Reads the per-item state (the stack's "modularmachinery_upgrade_item_data" compound). */
    public void readItemNBT(CompoundTag tag) {
        this.itemData = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    public CompoundTag getItemDataTag() {
        return itemData;
    }

    /** Binds the upgrade to the stack in the bus's slot; its stack size follows the stack's count. */
    public void bindBus(TileUpgradeBus bus, int slot, ItemStack stack) {
        this.owner = stack;
        this.stackSize = Math.max(1, stack.m_41613_());
    }

    /** The slot emptied or the bus rebuilt its upgrades: the upgrade belongs to no stack any more. */
    public void invalidate() {
        this.owner = ItemStack.f_41583_;
    }
}
