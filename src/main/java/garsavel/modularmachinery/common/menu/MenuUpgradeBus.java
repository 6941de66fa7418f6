package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.TileUpgradeBus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Upgrade bus screen: the bus's upgrade slots, three to a row from y 17, left of the description
 * panel, and the player inventory below the 213 px tall panel's inventory label.
 */
public class MenuUpgradeBus extends AbstractContainerMenu {

    private static final int SLOT_X = 26;
    private static final int SLOT_Y = 17;
    private static final int SLOTS_PER_ROW = 3;
    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 131;
    private static final int PLAYER_HOTBAR_Y = 189;

    private final BlockPos busPos;
    private final int upgradeSlots;

    /**
     * Client-side entry: the client's bus inventory (so the screen's upgrade list follows the synced
     * slots), else an empty handler of the slot count the server wrote; filled by sync.
     */
    public MenuUpgradeBus(int windowId, Inventory playerInv, BlockPos busPos, int upgradeSlots) {
        this(windowId, playerInv, busPos, playerInv.f_35978_.m_9236_().m_7702_(busPos) instanceof TileUpgradeBus bus
                && bus.getUpgradeInventory().getSlots() == upgradeSlots
                ? bus.getUpgradeInventory() : new ItemStackHandler(Math.max(0, upgradeSlots)));
    }

    public MenuUpgradeBus(int windowId, Inventory playerInv, BlockPos busPos, IItemHandler upgrades) {
        super(RegistryMenus.UPGRADE_BUS.get(), windowId);
        this.busPos = busPos;
        this.upgradeSlots = upgrades.getSlots();

        // Upgrade slots take menu indices 0..upgradeSlots-1, the 36 player slots follow.
        for (int index = 0; index < upgradeSlots; index++) {
            this.m_38897_(new SlotItemHandler(upgrades, index,
                    SLOT_X + (index % SLOTS_PER_ROW) * 18, SLOT_Y + (index / SLOTS_PER_ROW) * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, PLAYER_INV_X + col * 18, PLAYER_HOTBAR_Y));
        }
    }

    /** Server-side entry: the slots are the bus's live upgrade inventory. */
    public static MenuUpgradeBus forBus(int windowId, Inventory playerInv, TileUpgradeBus bus) {
        return new MenuUpgradeBus(windowId, playerInv, bus.m_58899_(), bus.getUpgradeInventory());
    }

    /** The open data RegistryMenus.UPGRADE_BUS reads back: the position, then the slot count. */
    public static void writeOpenData(FriendlyByteBuf buf, TileUpgradeBus bus) {
        buf.m_130064_(bus.m_58899_());
        buf.m_130130_(bus.getUpgradeInventory().getSlots());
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
        int playerInvEnd = this.f_38839_.size();
        // Upgrades go to the player inventory and player stacks go into the upgrade slots.
        if (index < upgradeSlots) {
            if (!this.m_38903_(current, upgradeSlots, playerInvEnd, true)) return ItemStack.f_41583_;
        } else {
            if (!this.m_38903_(current, 0, upgradeSlots, false)) return ItemStack.f_41583_;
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
        if (!(player.m_9236_().m_7702_(this.busPos) instanceof TileUpgradeBus)) return false;
        return player.m_20275_(this.busPos.m_123341_() + 0.5, this.busPos.m_123342_() + 0.5,
                this.busPos.m_123343_() + 0.5) <= 64.0;
    }
}
