/*
 * Builds the menu for a machine controller: a single blueprint slot at index 0, then the player's
 * 27 main inventory slots (1 to 27) and 9 hotbar slots (28 to 36), plus six synced integers
 * describing recipe progress and machine state. On the server, forController hands in the
 * controller's blueprint inventory and a ContainerData that asks the controller for each value on
 * every read; the client constructor uses an empty one-slot handler and a six-entry
 * SimpleContainerData instead. The getters decode the data, turning 0 and 1 entries into booleans
 * and progress and duration into a clamped fraction for display.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class MenuMachineController extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 213;

    public static final int PLAYER_INV_X = 8;
    public static final int PLAYER_INV_Y = 131;
    public static final int PLAYER_HOTBAR_Y = 189;
    private static final int BLUEPRINT_SLOT_X = 151;
    private static final int BLUEPRINT_SLOT_Y = 8;
    /**
     * Data indices 0 to 5; DATA_SIZE must stay one past the last, since both data sources report
     * it as their size.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_DURATION = 1;
    public static final int DATA_FORMED = 2;
    public static final int DATA_COMPONENTS = 3;
    public static final int DATA_REDSTONE = 4;
    public static final int DATA_CHUNK = 5;
    public static final int DATA_SIZE = 6;
    private final BlockPos controllerPos;
    private final ContainerData data;
    private final IItemHandler blueprintInventory;

    public MenuMachineController(int windowId, Inventory playerInv, BlockPos pos) {
        this(windowId, playerInv, pos, new SimpleContainerData(DATA_SIZE), new ItemStackHandler(1));
    }

    /**
     * blueprintInv must have at least one slot, because slot 0 of it backs the first menu slot.
     */
    public MenuMachineController(int windowId, Inventory playerInv, BlockPos pos, ContainerData data,
            IItemHandler blueprintInv) {
        super(RegistryMenus.MACHINE_CONTROLLER.get(), windowId);
        this.controllerPos = pos;
        this.data = data;
        this.blueprintInventory = blueprintInv;
        this.m_38884_(data);

        this.m_38897_(
                new SlotItemHandler(blueprintInv, 0, BLUEPRINT_SLOT_X, BLUEPRINT_SLOT_Y));

        addPlayerInventory(playerInv);
    }

    private void addPlayerInventory(Inventory inv) {
        // Slot index col + row * 9 + 9 skips the 9 hotbar entries: row 1, column 2 maps to
        // inventory index 20 at x = 44, y = 149.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inv, col + row * 9 + 9,
                        PLAYER_INV_X + col * 18,
                        PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col,
                    PLAYER_INV_X + col * 18,
                    PLAYER_HOTBAR_Y));
        }
    }

    public static MenuMachineController forController(int windowId, Inventory playerInv, TileController controller) {
        return new MenuMachineController(windowId, playerInv, controller.m_58899_(), dataFor(controller),
                controller.getBlueprintInventory());
    }

    public static ContainerData dataFor(TileController controller) {
        // Each getter result is computed on the spot from the controller; a booleans becomes 1 or
        // 0, an unknown index gives 0, and writes are ignored.
        return liveData(controller);
    }

    private static ContainerData liveData(TileController controller) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case DATA_PROGRESS -> controller.getRecipeTicks();
                    case DATA_DURATION -> controller.getRecipeDuration();
                    case DATA_FORMED -> controller.isFormed() ? 1 : 0;
                    case DATA_COMPONENTS -> controller.getBoundComponentCount();
                    case DATA_REDSTONE -> controller.isRedstoneStopped() ? 1 : 0;
                    case DATA_CHUNK -> controller.isStructureChunkLoaded() ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        };
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    public int getProgress() {
        return data.m_6413_(DATA_PROGRESS);
    }

    public int getDuration() {
        return data.m_6413_(DATA_DURATION);
    }

    public boolean isFormed() {
        return data.m_6413_(DATA_FORMED) != 0;
    }

    public int getComponents() {
        return data.m_6413_(DATA_COMPONENTS);
    }

    public boolean getRedstoneStopped() {
        return data.m_6413_(DATA_REDSTONE) != 0;
    }

    public boolean getChunkLoaded() {
        return data.m_6413_(DATA_CHUNK) != 0;
    }

    /**
     * A duration of 0 or less returns 0 instead of dividing by zero; otherwise progress 50 of 200
     * gives 0.25, and progress 250 of 200 is clamped to 1.0.
     */
    public float getProgressFraction() {
        int duration = getDuration();
        if (duration <= 0) {
            return 0f;
        }
        return Math.min(1f, (float) getProgress() / duration);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Slot 0 is the blueprint: its stack goes into any player slot from 1 to the end, with
        // true as the last argument.
        if (index == 0) {
            if (!m_38903_(stack, 1, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 28) {
            if (!m_38903_(stack, 0, 1, false)) {
                if (!m_38903_(stack, 28, 37, false)) {
                    return ItemStack.f_41583_;
                }
            }
        } else {
            // Hotbar stacks go to the main inventory, slots 1 to 27.
            if (!m_38903_(stack, 1, 28, false)) {
                return ItemStack.f_41583_;
            }
        }

        // An empty result clears the slot; otherwise m_6654_ is called on it. The untouched copy
        // is returned so the caller sees what was moved.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        BlockEntity be = player.m_9236_().m_7702_(controllerPos);
        // Stays valid only while a TileController is still at controllerPos and the value m_20275_
        // returns for the block's center is at most 64.0.
        return be instanceof TileController
                && player.m_20275_(controllerPos.m_123341_() + 0.5,
                        controllerPos.m_123342_() + 0.5,
                        controllerPos.m_123343_() + 0.5) <= 64.0;
    }

}
