/*
 * Builds the container menu for an item bus: the bus's own slots are placed first, then the 36
 * player-inventory slots. The slot count and layout come from an ItemBusSize. forBus derives that
 * size from the bus's handler and passes the handler in. The ordinal constructor resolves the size
 * from an int and creates a fresh handler of matching size. Quick-move sends stacks between the
 * bus block and the player block.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class MenuItemBus extends AbstractContainerMenu {

    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 84;
    private static final int PLAYER_HOTBAR_Y = 142;

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 166;

    private final BlockPos busPos;
    /**
     * Taken from size rather than from the handler, so the two constructors agree only if the
     * handler has at least that many slots.
     */
    private final int busSlots;
    private final ItemBusSize size;

    /**
     * Both size lookups resolve the same ordinal, so the fresh handler always has exactly
     * size.getSlots() slots.
     */
    public MenuItemBus(int windowId, Inventory playerInv, BlockPos busPos, int sizeOrdinal) {
        this(windowId, playerInv, busPos, sizeFromOrdinal(sizeOrdinal), new ItemStackHandler(sizeFromOrdinal(sizeOrdinal).getSlots()));
    }

    /**
     * Negative or too-large ordinals fall back to TINY instead of throwing.
     */
    private static ItemBusSize sizeFromOrdinal(int ordinal) {
        ItemBusSize[] values = ItemBusSize.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return ItemBusSize.TINY;
    }

    public MenuItemBus(int windowId, Inventory playerInv, BlockPos busPos, ItemBusSize size, IItemHandler inventory) {
        super(RegistryMenus.ITEM_BUS.get(), windowId);
        this.busPos = busPos;
        this.size = size;
        this.busSlots = size.getSlots();

        // Bus slots take menu indices 0 to busSlots - 1, at the coordinates the size gives for
        // each index. Example: with 4 bus slots, indices 0–3 are the bus, 4–30 the main inventory
        // and 31–39 the hotbar.
        for (int index = 0; index < busSlots; index++) {
            this.m_38897_(new SlotItemHandler(inventory, index, size.getSlotX(index), size.getSlotY(index)));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9,
                        PLAYER_INV_X + col * 18,
                        PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, PLAYER_INV_X + col * 18, PLAYER_HOTBAR_Y));
        }
    }

    public static MenuItemBus forBus(int windowId, Inventory playerInv, TileItemBus bus) {
        IItemHandler handler = bus.getInventory();
        // The size is derived from the handler's actual slot count, and the bus's handler itself
        // is passed rather than a new one.
        return new MenuItemBus(windowId, playerInv, bus.m_58899_(), ItemBusSize.forSlotCount(handler.getSlots()), handler);
    }

    public ItemBusSize getSize() {
        return size;
    }

    public int getBusSlotCount() {
        return busSlots;
    }

    public BlockPos getBusPos() {
        return busPos;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();

        int busSlots = getBusSlotCount();
        int playerInvEnd = this.f_38839_.size();
        if (index < busSlots) {
            if (!this.m_38903_(current, busSlots, playerInvEnd, true)) return ItemStack.f_41583_;
        } else {
            if (!this.m_38903_(current, 0, busSlots, false)) return ItemStack.f_41583_;
        }

        if (current.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        var level = player.m_9236_();
        if (!(level.m_7702_(this.busPos) instanceof TileItemBus)) return false;
        return player.m_20275_(
                this.busPos.m_123341_() + 0.5,
                this.busPos.m_123342_() + 0.5,
                this.busPos.m_123343_() + 0.5) <= 64.0;
    }

}
