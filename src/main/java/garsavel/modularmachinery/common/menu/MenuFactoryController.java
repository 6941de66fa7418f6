package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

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

/**
 * Factory controller screen: a recipe-queue widget, a blueprint slot at the top right and the
 * standard player inventory below, plus the layout helpers the queue widget uses.
 */
public class MenuFactoryController extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 280;
    public static final int PANEL_HEIGHT = 213;

    /** standard 3-row + hotbar player block on the factory screen. */
    public static final int PLAYER_INV_X = 112;
    public static final int PLAYER_INV_Y = 131;
    public static final int PLAYER_HOTBAR_Y = 189;

    /** blueprint slot, top-right (panel-local). */
    private static final int BLUEPRINT_SLOT_X = 255;
    private static final int BLUEPRINT_SLOT_Y = 8;

    /** recipe-queue widget top-left (panel-local). */
    public static final int RECIPE_QUEUE_X = 8;
    public static final int RECIPE_QUEUE_Y = 8;

    /** recipe element size in pixels. */
    public static final int RECIPE_ELEMENT_WIDTH = 86;
    public static final int RECIPE_ELEMENT_HEIGHT = 32;
    /**
     * 33 pixels per row leaves a one-pixel gap between elements. Six rows span 198 pixels.
     */
    public static final int RECIPE_ROW_PITCH = RECIPE_ELEMENT_HEIGHT + 1;

    public static final int MAX_PAGE_ELEMENTS = 6;

    private final BlockPos controllerPos;
    private final ContainerData data; //fields: 0 progress, 1 duration, 2 formed, 3 components, 4 redstone, 5 chunk
    private final IItemHandler blueprintInventory;

    /** Client-side entry: zeroed data slots and a local 1-slot buffer. */
    public MenuFactoryController(int windowId, Inventory playerInventory, BlockPos controllerPos) {
        // Six slots, matching the six fields read by the getters below.
        this(windowId, playerInventory, controllerPos,
                new SimpleContainerData(MenuMachineController.DATA_SIZE), new ItemStackHandler(1));
    }

    /** Server-side entry over the controller's live data and its live blueprint buffer. */
    public MenuFactoryController(int windowId, Inventory playerInventory, BlockPos controllerPos,
                                 ContainerData data, IItemHandler blueprintInventory) {
        super(RegistryMenus.FACTORY_CONTROLLER.get(), windowId);
        this.controllerPos = controllerPos;
        this.data = data;
        this.blueprintInventory = blueprintInventory;
        this.m_38884_(data);
        // The blueprint slot is menu slot 0, which makes the player grid 1..27 and the hotbar
        // 28..36. Quick-move relies on this order.
        this.m_38897_(new SlotItemHandler(blueprintInventory, 0, BLUEPRINT_SLOT_X, BLUEPRINT_SLOT_Y));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Columns run from x 112 to 256. Rows sit at y 131, 149 and 167, and the hotbar at
                // 189 leaves a 4-pixel gap below the last row.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9,
                        PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, PLAYER_INV_X + col * 18, PLAYER_HOTBAR_Y));
        }
    }

    /** Open-time factory over the controller's live data and blueprint inventory. */
    public static MenuFactoryController forController(int windowId, Inventory playerInventory,
                                                      TileFactoryController controller) {
        //reuse the machine controller's live property view
        return new MenuFactoryController(windowId, playerInventory, controller.m_58899_(),
                MenuMachineController.dataFor(controller), controller.getBlueprintInventory());
    }

    public BlockPos getControllerPos() {
        return this.controllerPos;
    }

    public int getProgress() {
        return this.data.m_6413_(MenuMachineController.DATA_PROGRESS);
    }

    public int getDuration() {
        return this.data.m_6413_(MenuMachineController.DATA_DURATION);
    }

    public boolean isFormed() {
        return this.data.m_6413_(MenuMachineController.DATA_FORMED) != 0;
    }

    public int getComponents() {
        return this.data.m_6413_(MenuMachineController.DATA_COMPONENTS);
    }

    public boolean getRedstoneStopped() {
        return this.data.m_6413_(MenuMachineController.DATA_REDSTONE) != 0;
    }

    public boolean getChunkLoaded() {
        return this.data.m_6413_(MenuMachineController.DATA_CHUNK) != 0;
    }

    /** Progress fraction 0..1, guarded against idle/unset durations. */
    public float getProgressFraction() {
        int duration = this.getDuration();
        // For example, progress 30 over duration 120 gives 0.25. A zero duration gives 0 rather
        // than dividing.
        return duration <= 0 ? 0F : Math.min(1F, (float) this.getProgress() / duration);
    }

    //quick-move: main grid goes to the blueprint slot first, then the hotbar

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index == 0) {
            //blueprint slot back into the inventory
            if (!this.m_38903_(stack, 1, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 28) {
            //player main grid -> blueprint slot first, else the hotbar
            if (!this.m_38903_(stack, 0, 1, false)
                    && !this.m_38903_(stack, 28, 37, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 1, 28, false)) {
            //hotbar -> back up into the main grid
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_9236_().m_7702_(this.controllerPos) instanceof TileFactoryController
                && player.m_20275_(this.controllerPos.m_123341_() + 0.5D,
                this.controllerPos.m_123342_() + 0.5D,
                this.controllerPos.m_123343_() + 0.5D) <= 64.0D;
    }

    //queue-widget layout helpers

    public static int runFillWidth(double progress) {
        // Out-of-range progress is clamped. For example, 0.5 gives 43 pixels, since the cast
        // truncates 86 × 0.5.
        if (progress <= 0D) {
            return 0;
        }
        if (progress >= 1D) {
            return RECIPE_ELEMENT_WIDTH;
        }
        return (int) (RECIPE_ELEMENT_WIDTH * progress);
    }

    /** per-element completion text as a percent. */
    public static String progressText(int ticks, int duration) {
        return progressPercent(ticks, duration) + "%";
    }

    /** whole-number completion percent, 0..100 (guards idle/unset durations). */
    public static int progressPercent(int ticks, int duration) {
        if (duration <= 0) {
            return 0;
        }
        // The result is truncated and capped at 100. For example, 150 ticks of 400 gives 37.
        return Math.min(100, ticks * 100 / duration);
    }

    /** Run-bar tint: green while crafting, red while blocked. */
    public static float[] fillTint(boolean blocked) {
        // Returns the shared arrays, so callers must not modify the elements.
        return blocked ? TINT_BLOCKED : TINT_CRAFTING;
    }

    private static final float[] TINT_CRAFTING = {0.6F, 1.0F, 0.75F};
    private static final float[] TINT_BLOCKED = {1.0F, 0.6F, 0.6F};
}
