/*
 * Builds a slotless menu tied to one smart interface position. The client and server construct it
 * the same way, keeping only the position, and it stays valid while that block entity exists and
 * the player is close.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Smart interface screen: no slots. The values shown come from the interface's synced block
 * entity; while this menu is open the server accepts value edits for this position only.
 */
public class MenuSmartInterface extends AbstractContainerMenu {

    private final BlockPos interfacePos;

    public MenuSmartInterface(int windowId, Inventory playerInv, BlockPos interfacePos) {
        super(RegistryMenus.SMART_INTERFACE.get(), windowId);
        this.interfacePos = interfacePos;
    }

    public static MenuSmartInterface forInterface(int windowId, Inventory playerInv, TileSmartInterface tile) {
        // Only the block entity's position is kept; the shown values are read from the interface
        // itself, not from this menu.
        return new MenuSmartInterface(windowId, playerInv, tile.m_58899_());
    }

    public BlockPos getInterfacePos() {
        return interfacePos;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Requires a smart interface still at the position and the player within 64 of its centre
        // by squared distance, which is 8 blocks.
        return player.m_9236_().m_7702_(this.interfacePos) instanceof TileSmartInterface
                && player.m_20275_(this.interfacePos.m_123341_() + 0.5, this.interfacePos.m_123342_() + 0.5,
                this.interfacePos.m_123343_() + 0.5) <= 64.0;
    }
}
