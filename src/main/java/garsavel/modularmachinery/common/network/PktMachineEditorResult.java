/*
 * Carries the outcome of a machine editor save from server to client as container id, request id,
 * success flag and a message capped at 400 characters. encode and decode must handle the fields in
 * the same order and with the same cap, or later reads go out of step. handle passes the packet to
 * the client editor snapshot, where result() repackages the request id, flag and message as an
 * EditorSaveState.Result.
 */
package garsavel.modularmachinery.common.network;

import garsavel.modularmachinery.client.ClientMachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.EditorSaveState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PktMachineEditorResult(int containerId, UUID requestId, boolean success, String message) {

    public static void encode(PktMachineEditorResult packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.m_130077_(packet.requestId);
        buffer.writeBoolean(packet.success);
        buffer.m_130072_(packet.message, 400);
    }

    public static PktMachineEditorResult decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorResult(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean(),
                buffer.m_130136_(400));
    }

    public EditorSaveState.Result result() {
        return new EditorSaveState.Result(this.requestId, this.success, this.message);
    }

    public static void handle(PktMachineEditorResult packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued rather than run inline, and DistExecutor only runs the inner lambda
        // on the client side, so a dedicated server never reaches ClientMachineEditorSnapshot.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMachineEditorSnapshot.receiveResult(packet)));
        context.setPacketHandled(true);
    }
}
