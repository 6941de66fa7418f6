/*
 * Builds an AE2 menu for a pattern provider: an encoded-pattern grid, up to two sub-item storage
 * slots, then the player's 27 main inventory slots and 9 hotbar slots, each group tagged with a
 * SlotSemantics value. The constructor looks up the block entity at the given position; if it is a
 * TileMEPatternProvider, the slots wrap its pattern inventory and sub-item handler and the data
 * reads its work mode live, otherwise a 36-slot pattern inventory, a 2-slot item handler and a
 * one-entry SimpleContainerData take their place. Callers read counts and the work mode back
 * through the semantic groups and the data.
 */
package garsavel.modularmachinery.common.menu;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.util.inv.AppEngInternalInventory;

import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class MenuMEPatternProvider extends AEBaseMenu {

    public static final int PANEL_WIDTH = 256;
    public static final int PANEL_HEIGHT = 196;

    public static final int SLOT_PITCH = 18;
    public static final int PATTERN_COLUMNS = 9;
    public static final int PATTERN_ROWS = 4;
    /**
     * 9 by 4 gives 36, the size of the pattern inventory used when no provider is found.
     */
    public static final int PATTERN_SLOTS = PATTERN_COLUMNS * PATTERN_ROWS;
    public static final int PATTERN_X = 8;
    public static final int PATTERN_Y = 28;

    public static final int PLAYER_INV_X = 8;
    public static final int PLAYER_INV_Y = 114;
    public static final int PLAYER_HOTBAR_Y = 172;
    public static final int PLAYER_COLUMNS = 9;

    public static final int SUB_ITEM_X = 181;
    public static final int SUB_ITEM_Y = 172;
    public static final int SUB_FLUID_X = 232;
    public static final int SUB_FLUID_Y = 172;
    public static final int SUB_FLUID_SIZE = 16;
    /**
     * At most this many sub-item slots are added, even if the provider's handler has more.
     */
    public static final int SUB_ITEM_SLOTS = 2;

    public static final int DATA_WORK_MODE = 0;
    public static final int DATA_SIZE = 1;

    private final BlockPos providerPos;
    private final ContainerData data;

    /**
     * Index 0 returns the ordinal of the provider's work mode at the moment of the read; any other
     * index returns 0, and writes are ignored.
     */
    public static ContainerData dataFor(TileMEPatternProvider provider) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                if (index == DATA_WORK_MODE) return provider.getWorkMode().ordinal();
                return 0;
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

    public MenuMEPatternProvider(int id, Inventory playerInv, BlockPos pos) {
        super(RegistryMEMenus.PATTERN_PROVIDER.get(), id, playerInv,
                playerInv.f_35978_.m_9236_().m_7702_(pos));
        this.providerPos = pos;
        // Looks up pos a second time here because the value handed to the superclass is not kept;
        // anything that is not a TileMEPatternProvider, including null, leads to the fallback
        // inventories and data.
        var blockEntity = playerInv.f_35978_.m_9236_().m_7702_(pos);
        TileMEPatternProvider provider = blockEntity instanceof TileMEPatternProvider tile ? tile : null;
        this.data = provider == null ? new SimpleContainerData(DATA_SIZE) : dataFor(provider);

        var patterns = provider != null
                ? provider.getLogic().getPatternInv()
                : new AppEngInternalInventory(PATTERN_SLOTS);
        var subItemInv = provider != null
                ? provider.getSubItemHandler()
                : new ItemStackHandler(SUB_ITEM_SLOTS);

        // Uses the inventory's real size, so a provider inventory larger or smaller than 36
        // changes the slot count. Slot 10 lands at column 1, row 1: x = 8 + 18 = 26, y = 28 + 18 =
        // 46.
        for (int i = 0; i < patterns.size(); i++) {
            this.addSlot(
                    new PatternSlot(
                            patterns,
                            i,
                            PATTERN_X + SLOT_PITCH * (i % PATTERN_COLUMNS),
                            PATTERN_Y + SLOT_PITCH * (i / PATTERN_COLUMNS)),
                    SlotSemantics.ENCODED_PATTERN);
        }

        // The loop stops at whichever is smaller, two or the handler's slot count, so a one-slot
        // handler gets a single slot. Slot 1 sits at x = 181 + 18 = 199.
        for (int i = 0; i < SUB_ITEM_SLOTS && i < subItemInv.getSlots(); i++) {
            this.addSlot(new SlotItemHandler(subItemInv, i, SUB_ITEM_X + i * SLOT_PITCH, SUB_ITEM_Y),
                    SlotSemantics.STORAGE);
        }

        // Slot i here wraps player inventory index i + 9, the main section after the hotbar; i =
        // 13 maps to index 22 at column 4, row 1: x = 80, y = 132.
        for (int i = 0; i < 27; i++) {
            this.addSlot(new Slot(playerInv, i + 9,
                    PLAYER_INV_X + SLOT_PITCH * (i % PLAYER_COLUMNS),
                    PLAYER_INV_Y + SLOT_PITCH * (i / PLAYER_COLUMNS)),
                    SlotSemantics.PLAYER_INVENTORY);
        }

        for (int i = 0; i < 9; i++) {
            this.addSlot(
                    new Slot(playerInv, i, PLAYER_INV_X + SLOT_PITCH * i, PLAYER_HOTBAR_Y),
                    SlotSemantics.PLAYER_HOTBAR);
        }

        this.m_38884_((ContainerData) this.data);
    }

    /** Number of slots for encoded patterns. */
    public int patternSlotCount() {
        // Counts only slots tagged ENCODED_PATTERN, so it follows the pattern inventory's size and
        // not PATTERN_SLOTS.
        return this.getSlots(SlotSemantics.ENCODED_PATTERN).size();
    }

    /** Number of slots for item sub-component storage. */
    public int storageSlotCount() {
        return this.getSlots(SlotSemantics.STORAGE).size();
    }

    public BlockPos getProviderPos() {
        return this.providerPos;
    }

    /**
     * Ordinal of the provider's work mode, as synced through {@link #data}.
     */
    public int workModeOrdinal() {
        // On the client this is the last value synced from the server; a fallback
        // SimpleContainerData starts at 0.
        return this.data.m_6413_(DATA_WORK_MODE);
    }

    public static boolean isOpenFor(@Nullable AbstractContainerMenu menu, BlockPos pos) {
        return menu instanceof MenuMEPatternProvider m && m.getProviderPos().equals(pos);
    }

    /** Slot over an AE2 pattern inventory that only accepts single encoded patterns. */
    public static class PatternSlot extends SlotItemHandler {

        private final InternalInventory inventory;

        PatternSlot(InternalInventory inv, int idx, int x, int y) {
            // The base slot works through the item handler adapter, while the InternalInventory
            // itself is kept so callers of getPatternInventory can use it directly.
            super(inv.toItemHandler(), idx, x, y);
            this.inventory = inv;
        }

        public InternalInventory getPatternInventory() {
            return this.inventory;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Empty stacks are rejected before isEncodedPattern is asked.
            return !stack.m_41619_() && PatternDetailsHelper.isEncodedPattern(stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }
}
