package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.registry.RegistryMenus;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of the machine editor. It has no slots; it holds the editor document (the JSON snapshot of
 * all machines and recipes) and, on the client, the state of the one save in flight.
 */
public class MenuMachineEditor extends AbstractContainerMenu {

    private final EditorSaveState saves = new EditorSaveState();
    /** Transfers already applied, so a late copy of a finished save cannot replace the document. */
    private final Set<UUID> consumedTransfers = new HashSet<>();
    private String snapshot;

    /** Client form: the opening data carries the document written by writeSnapshot. */
    public MenuMachineEditor(int windowId, Inventory inventory, FriendlyByteBuf data) {
        this(windowId, inventory, data.m_130277_());
    }

    public MenuMachineEditor(int windowId, Inventory inventory, String snapshot) {
        super(RegistryMenus.MACHINE_EDITOR.get(), windowId);
        this.snapshot = snapshot;
    }

    public static void writeSnapshot(FriendlyByteBuf data, String snapshot) {
        data.m_130070_(snapshot);
    }

    public String snapshot() {
        return snapshot;
    }

    /** The server replaces the document after a reload. */
    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * A complete chunked document arrived. While a save is pending only the transfer tagged with
     * its request id may replace the document, and it confirms that save's snapshot; otherwise
     * any transfer not applied before is taken.
     */
    public void acceptSnapshot(UUID transfer, String document) {
        if (saves.pending() ? !saves.matches(transfer) : consumedTransfers.contains(transfer)) {
            return;
        }
        consumedTransfers.add(transfer);
        this.snapshot = document;
        saves.snapshotReceived(transfer);
    }

    public EditorSaveState saves() {
        return saves;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
