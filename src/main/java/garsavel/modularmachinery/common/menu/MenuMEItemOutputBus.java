/*
 * Builds a container menu that shows a bus's 36-slot internal inventory as a 9 by 4 grid of slots
 * that players cannot place into or take from, and exposes one synced integer, the bus's
 * configured stack size. The server side is built through forBus, which wires in the bus's real
 * inventory and a dataFor view that asks the bus for its stack size on every read. The client side
 * uses the public constructor with an empty 36-slot handler and a one-entry SimpleContainerData
 * instead. The constructor adds no player inventory slots, so indices 0 to 35 are all bus slots.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.tiles.me.MEItemOutputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of the 36 slots of an ME item output bus's internal inventory,
 * plus its configured stack size.
 */
public class MenuMEItemOutputBus extends AbstractContainerMenu {

    /**
     * Screen size in pixels; the slot grid below must fit inside it.
     */
    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 204;

    public static final int SLOT_COLUMNS = 9;
    public static final int SLOT_ROWS = 4;
    /**
     * 9 columns times 4 rows gives 36 slots, which is also the size of the client-side placeholder
     * handler.
     */
    public static final int SLOTS = SLOT_COLUMNS * SLOT_ROWS;
    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 123;

    /**
     * Index of the stack size in the data; DATA_SIZE is the number of entries, so this must stay
     * below it.
     */
    public static final int DATA_STACK_SIZE = 0;
    public static final int DATA_SIZE = 1;

    private final BlockPos busPos;
    /**
     * Kept unwrapped so getConfiguredStackSize reads it directly, while a wrapper around it is
     * what gets passed to m_38884_.
     */
    private final ContainerData data;

    /**
     * Client-side constructor: uses an empty {@link ItemStackHandler} and plain
     * container data. Use {@link #forBus} when the bus block-entity is available.
     */
    public MenuMEItemOutputBus(int windowId, Inventory playerInv, BlockPos busPos) {
        // The placeholder handler and data start empty, so the client shows nothing until values
        // arrive from the server.
        this(windowId, playerInv, busPos,
                new ItemStackHandler(SLOTS), new SimpleContainerData(DATA_SIZE));
    }

    private MenuMEItemOutputBus(int windowId,
                                Inventory playerInv,
                                BlockPos busPos,
                                IItemHandler busInventory,
                                ContainerData data) {
        super(RegistryMEMenus.ME_ITEM_OUTPUT_BUS.get(), windowId);
        this.busPos = busPos;
        this.data = data;

        // Slots fill row by row: slot 10 sits at column 10 % 9 = 1 and row 10 / 9 = 1, so x = 8 +
        // 18 = 26 and y = 123 + 18 = 141.
        for (int slot = 0; slot < SLOTS; slot++) {
            int x = SLOT_X + 18 * (slot % SLOT_COLUMNS);
            int y = SLOT_Y + 18 * (slot / SLOT_COLUMNS);
            m_38897_(new DisabledSlot(busInventory, slot, x, y));
        }

        m_38884_(new IntContainerData(data));
    }

    public static MenuMEItemOutputBus forBus(int windowId, Inventory playerInv, MEItemOutputBus bus) {
        return new MenuMEItemOutputBus(windowId, playerInv, bus.m_58899_(),
                bus.getInternalInventory(), dataFor(bus));
    }

    public static ContainerData dataFor(MEItemOutputBus bus) {
        // Every index returns the bus's current configured stack size, so the value is read live
        // instead of cached, and writes through the setter are dropped.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return bus.getConfiguredStackSize();
            }

            @Override
            public void m_8050_(int index, int value) {
                // read-only
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        };
    }

    /**
     * Returns whatever the data holds at index 0: the live bus value on the server, or the last
     * synced value on the client.
     */
    public int getConfiguredStackSize() {
        return data.m_6413_(DATA_STACK_SIZE);
    }

    public BlockPos getBusPos() {
        return busPos;
    }

    public static boolean isOpenFor(@Nullable AbstractContainerMenu menu, BlockPos busPos) {
        return menu instanceof MenuMEItemOutputBus m && m.getBusPos().equals(busPos);
    }

    /**
     * Shift-clicking is always a no-op.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // No slot here accepts or gives up items and there are no player slots to move into, so
        // there is nothing to transfer.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Stays valid only while an MEItemOutputBus is still at busPos and the value m_20275_
        // returns for the block's center (each coordinate plus 0.5) is at most 64.0.
        return player.m_9236_().m_7702_(this.busPos) instanceof MEItemOutputBus
                && player.m_20275_(
                        this.busPos.m_123341_() + 0.5,
                        this.busPos.m_123342_() + 0.5,
                        this.busPos.m_123343_() + 0.5) <= 64.0D;
    }

    /**
     * Read-only view of a {@link MEItemOutputBus} internal inventory slot.
     * Players can neither place nor pick up items here.
     */
    public static class DisabledSlot extends SlotItemHandler {

        public DisabledSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        /** Always refuse. */
        @Override
        public boolean m_5857_(ItemStack stack) {
            return false;
        }

        /** Pickup is always vetoed. */
        @Override
        public boolean m_8010_(Player player) {
            return false;
        }

        @Override
        public int m_6641_() {
            // Returns 0 for every stack, matching the refusal in m_5857_.
            return 0;
        }
    }

    public boolean isBusSlot(int index) {
        // The range check keeps out-of-range indices such as -1 from throwing; they simply count
        // as not a bus slot.
        Slot slot = (index >= 0 && index < this.f_38839_.size()) ? this.f_38839_.get(index) : null;
        return slot instanceof DisabledSlot;
    }
}
