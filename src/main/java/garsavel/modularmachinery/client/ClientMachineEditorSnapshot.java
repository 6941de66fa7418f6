/*
 * Rebuilds machine-editor snapshots that arrive in chunks, keyed by transfer UUID. The UTF-8 text
 * goes to the open MenuMachineEditor whose container id matches. A transfer that completes before
 * its menu is open stays in PENDING until menuOpened hands it over. receiveResult forwards save
 * results straight to the matching menu's saves(). All transfer state lives in the static PENDING
 * map.
 */
package garsavel.modularmachinery.client;

import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorResult;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientMachineEditorSnapshot {
    /**
     * Entries are removed on delivery or when a chunk's header disagrees with the entry;
     * incomplete transfers stay until their remaining chunks arrive.
     */
    private static final Map<UUID, Assembly> PENDING = new HashMap<>();

    private ClientMachineEditorSnapshot() {}

    public static void receiveResult(PktMachineEditorResult packet) {
        Minecraft mc = Minecraft.m_91087_();
        // A result whose containerId differs from the open menu's f_38840_ is dropped, as is any
        // result arriving while no editor menu is open.
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ instanceof MenuMachineEditor menu
                && menu.f_38840_ == packet.containerId()) {
            menu.saves().receive(packet.result());
        }
    }

    public static void receive(ModularmachineryNetwork.PktMachineEditorSnapshot packet) {
        // Snapshots above 16 MiB are ignored.
        if (packet.totalBytes() < 0 || packet.totalBytes() > 16777216) {
            return;
        }
        // Written as a subtraction so offset plus length cannot overflow int. For example, with
        // 100 total bytes and offset 90, a chunk may carry at most 10 bytes.
        if (packet.offset() < 0 || packet.data().length > packet.totalBytes() - packet.offset()) {
            return;
        }
        // The first chunk of a transfer allocates a buffer of exactly totalBytes. Later chunks
        // reuse it.
        Assembly assembly = PENDING.computeIfAbsent(packet.transfer(),
                ignored -> new Assembly(packet.containerId(), packet.totalBytes()));
        // A chunk claiming a different container or size for an existing transfer discards the
        // whole transfer, including bytes already received.
        if (assembly.containerId != packet.containerId() || assembly.totalBytes != packet.totalBytes()) {
            PENDING.remove(packet.transfer());
            return;
        }
        // Chunks are 24576 bytes; each one is counted only once.
        int chunk = packet.offset()
                / 24576;
        if (!assembly.received.get(chunk)) {
            System.arraycopy(packet.data(), 0, assembly.data, packet.offset(), packet.data().length);
            assembly.received.set(chunk);
            assembly.receivedBytes += packet.data().length;
        }
        // Completion is decided by byte count. For example, 30000 total bytes finish after chunk 0
        // (24576 bytes) and chunk 1 (5424 bytes), in either order.
        if (assembly.receivedBytes == assembly.totalBytes) {
            // If the matching menu is not open yet, the finished assembly stays in PENDING for
            // menuOpened.
            applyOrKeepPending(packet.transfer(), assembly);
        }
    }

    public static void menuOpened(MenuMachineEditor menu) {
        // Only finished transfers for this menu's container id are delivered and removed;
        // unfinished ones and those for other containers stay.
        PENDING.entrySet().removeIf(entry -> {
            Assembly assembly = entry.getValue();
            if (assembly.containerId != menu.f_38840_
                    || assembly.receivedBytes != assembly.totalBytes) {
                return false;
            }
            menu.acceptSnapshot(entry.getKey(),
                    new String(assembly.data, StandardCharsets.UTF_8));
            return true;
        });
    }

    private static void applyOrKeepPending(UUID transfer, Assembly assembly) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ instanceof MenuMachineEditor menu
                && menu.f_38840_ == assembly.containerId) {
            menu.acceptSnapshot(transfer,
                    new String(assembly.data, StandardCharsets.UTF_8));
            PENDING.remove(transfer);
        }
    }

    private static final class Assembly {
        private final int containerId;
        private final int totalBytes;
        private final byte[] data;
        /**
         * One bit per chunk index, set once that chunk's bytes have been copied.
         */
        private final BitSet received = new BitSet();
        private int receivedBytes;

        private Assembly(int containerId, int totalBytes) {
            this.containerId = containerId;
            this.totalBytes = totalBytes;
            this.data = new byte[totalBytes];
        }
    }
}
