/*
 * Carries a machine id, an RGB colour and a factory flag from the editor, and decode reads the
 * three fields in the order encode writes them. apply is reached through PktMachineEditorRequest's
 * mutation list. It checks the player and the open editor menu, saves through
 * ControllerSettingsEditor and reloads the definitions.
 */
package garsavel.modularmachinery.common.network;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.editor.ControllerSettingsEditor;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Editor request to set a machine's controller colour (RGB) and its has-factory flag. */
public record PktMachineEditorControllerSettings(String machineId, int color, boolean factory) {

    public static void encode(PktMachineEditorControllerSettings packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.machineId, 256);
        buffer.m_130130_(packet.color);
        buffer.writeBoolean(packet.factory);
    }

    public static PktMachineEditorControllerSettings decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorControllerSettings(buffer.m_130136_(256), buffer.m_130242_(), buffer.readBoolean());
    }

    /** Returns null on success, otherwise the message for the client. */
    static String apply(ServerPlayer player, PktMachineEditorControllerSettings packet) {
        // This is the same level-2 check and open MenuMachineEditor that process requires; failing
        // either one returns the generic refusal.
        if (!player.m_20310_(2) || !(player.f_36096_ instanceof MenuMachineEditor))
            return "编辑数据无效、来源只读或文件不存在，未保存修改";
        try {
            ControllerSettingsEditor.save(MachineReloadListener.getLoader(), packet.machineId, packet.color, packet.factory);
            player.m_5661_(Component.m_237113_("已保存控制器外观，正在重新加载"), true);
            // The reload lets the request's loaded check find the machine afterwards.
            MachineReloadListener.reloadNow();
            return null;
        } catch (IllegalArgumentException invalid) {
            // Validation errors are caught before the general Exception, and their message goes
            // back unchanged; anything else is logged and returned with a save-failed prefix.
            return invalid.getMessage();
        } catch (Exception ex) {
            Modularmachinery.LOG.error("[MMCE] editor could not save controller settings {}", packet.machineId, ex);
            return "保存失败：" + ex.getMessage();
        }
    }
}
