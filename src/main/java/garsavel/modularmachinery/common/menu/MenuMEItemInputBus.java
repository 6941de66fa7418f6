package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.tiles.me.MEItemInputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class MenuMEItemInputBus extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 204;

    public static final int CONFIG_COLUMNS = 4;
    public static final int CONFIG_ROWS = 4;
    public static final int CONFIG_SLOTS = CONFIG_COLUMNS * CONFIG_ROWS;
    public static final int CONFIG_X = 8;
    public static final int CONFIG_Y = 35;

    public static final int STORED_X = 98;
    public static final int STORED_Y = 35;

    public static final int PLAYER_INV_X = 8;
    public static final int PLAYER_INV_Y = 123;
    public static final int PLAYER_HOTBAR_Y = 181;

    private final BlockPos busPos;

    /**
     * Client-side constructor: uses an empty config handler and placeholder
     * stored slots. Use {@link #forBus} when the {@link MEItemInputBus} is available.
     */
    public MenuMEItemInputBus(int windowId, Inventory playerInv, BlockPos busPos) {
        // Client side: the config handler starts empty and stored is null, so all 16 stored slots
        // fall back to one-slot placeholders.
        this(windowId, playerInv, busPos, new ItemStackHandler(CONFIG_SLOTS), null);
    }

    private MenuMEItemInputBus(int windowId,
                               Inventory playerInv,
                               BlockPos busPos,
                               ItemStackHandler config,
                               @Nullable IItemHandler stored) {
        super(RegistryMEMenus.ME_ITEM_INPUT_BUS.get(), windowId);
        this.busPos = busPos;

        // Config slots must be added first so they hold indices 0-15, which configSlotAt relies
        // on. Example: i = 5 gives column 1, row 1, so the slot sits at (26, 53).
        for (int i = 0; i < CONFIG_SLOTS; i ++) {
            m_38897_(new ConfigSlot(
                    this,
                    config,
                    i,
                    CONFIG_X + 18 * (i % CONFIG_COLUMNS),
                    CONFIG_Y + 18 * (i / CONFIG_COLUMNS)));
        }
        // The stored grid uses the same 4x4 layout shifted to x = 98. Example: i = 15 gives (152,
        // 89).
        for (int i = 0; i < CONFIG_SLOTS; i ++) {
            int x = STORED_X + 18 * (i % CONFIG_COLUMNS);
            int y = STORED_Y + 18 * (i / CONFIG_COLUMNS);
            // A one-slot placeholder fills any position the stored handler is null for or lacks.
            // This keeps exactly 16 stored slots (indices 16-31), so player slots always start at
            // 32.
            if (stored != null && i < stored.getSlots()) {
                m_38897_(new StoredSlot(stored, i, x, y));
            } else {
                m_38897_(new StoredSlot(new ItemStackHandler(1), 0, x, y));
            }
        }

        addPlayerInventory(playerInv);
    }

    public static MenuMEItemInputBus forBus(int windowId, Inventory playerInv, MEItemInputBus bus) {
        return new MenuMEItemInputBus(
                windowId,
                playerInv,
                bus.m_58899_(),
                bus.getConfigInventory(),
                bus.getInternalInventory());
    }

    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Rows map to player inventory indices 9-35. Example: row 2, col 8 gives 8 + 18 +
                // 9 = 35. The hotbar below uses 0-8.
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

    public BlockPos getBusPos() {
        return busPos;
    }

    /**
     * True only for an input bus menu whose position equals busPos. A null menu gives false.
     */
    public static boolean isOpenFor(@Nullable AbstractContainerMenu menu, BlockPos busPos) {
        return menu instanceof MenuMEItemInputBus m && m.getBusPos().equals(busPos);
    }

    /**
     * Returns the {@link ConfigSlot} at a given grid slot index, or {@code null}
     * if that index is out of range.
     */
    @Nullable
    public ConfigSlot configSlotAt(int index) {
        // Indices beyond 15 belong to stored or player slots, so null is returned without reading
        // the list.
        if (index < 0 || index >= CONFIG_SLOTS) {
            return null;
        }
        Slot s = this.f_38839_.get(index);
        return s instanceof ConfigSlot cs ? cs : null;
    }

    /**
     * On the server, clicking a config slot marks it with a copy of the carried
     * stack instead of moving items. Other clicks use the default handling.
     */
    @Override
    public void m_150399_(int slotId, int dragType, ClickType clickType, Player player) {
        // Only indices 0-15 reach the marking branch. All other slots get the inherited click
        // handling.
        ConfigSlot configSlot = this.configSlotAt(slotId);
        if (configSlot != null && !player.m_9236_().m_5776_()) {
            // The mark is written only when f_36096_ is this same menu. Otherwise the click is
            // dropped without reaching the default handling.
            if (!player.f_36096_.equals(this)) {
                return;
            }

            // dragType and clickType are ignored, so every kind of click on a config slot just
            // overwrites the mark.
            configSlot.setMarked(player.f_36096_.m_142621_());
            return;
        }
        super.m_150399_(slotId, dragType, clickType, player);
    }

    /**
     * Shift-clicking a config slot does nothing; other slots move their stack
     * into the player inventory range.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Checked before the stack is read, so a config slot's marked stack is never moved by a
        // shift-click.
        if (this.configSlotAt(index) != null) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Config plus stored slots take indices 0-31 (2 × 16), so a stored stack goes to the player
        // slots from 32 to the end of the slot list. Player stacks move between the main inventory
        // (the next 27 slots) and the hotbar.
        int stored = CONFIG_SLOTS * 2;
        if (index < stored) {
            if (!this.m_38903_(stack, stored, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (index < stored + 27) {
            if (!this.m_38903_(stack, stored + 27, this.f_38839_.size(), false)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!this.m_38903_(stack, stored, stored + 27, false)) {
                return ItemStack.f_41583_;
            }
        }

        // A fully moved stack leaves the source slot set to empty. A partial move only flags the
        // slot as changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while an MEItemInputBus is still at busPos and the player is
        // within the limit of 64 from the block centre (+0.5 on each axis).
        return player.m_9236_().m_7702_(this.busPos) instanceof MEItemInputBus
                && player.m_20275_(
                        this.busPos.m_123341_() + 0.5,
                        this.busPos.m_123342_() + 0.5,
                        this.busPos.m_123343_() + 0.5) <= 64.0D;
    }

    /**
     * Configurable "marked type" slot backed by the bus's config
     * {@link ItemStackHandler}. Players can neither place nor pick up items here.
     */
    public static class ConfigSlot extends SlotItemHandler {

        private final MenuMEItemInputBus menu;
        private final int gridIndex;
        private final ItemStackHandler config;

        ConfigSlot(MenuMEItemInputBus menu, ItemStackHandler config, int gridIndex, int x, int y) {
            super(config, gridIndex, x, y);
            this.menu = menu;
            this.config = config;
            this.gridIndex = gridIndex;
        }

        public int getGridIndex() {
            return gridIndex;
        }

        /**
         * Writes a copy of the marked item to this slot.
         *
         * @param marked the type to mark, or {@code null} to clear
         * @return {@code true} if the handler was actually modified
         */
        public boolean setMarked(@Nullable ItemStack marked) {
            // A copy is stored, so later changes to the passed stack leave the mark untouched.
            // null clears the mark.
            ItemStack want = marked == null ? ItemStack.f_41583_ : marked.m_41777_();
            ItemStack current = this.config.getStackInSlot(this.gridIndex);
            // When the current entry already matches, nothing is written and false is returned.
            if (ItemStack.m_41728_(current, want)) {
                return false;
            }
            this.config.setStackInSlot(this.gridIndex, want);
            return true;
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
            return 0;
        }

        public MenuMEItemInputBus getMenu() {
            return this.menu;
        }
    }

    /**
     * Read-only view of the bus's stored inventory.
     * Players can never interact with this slot.
     */
    public static class StoredSlot extends SlotItemHandler {

        public StoredSlot(IItemHandler handler, int index, int x, int y) {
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
    }
}
