/*
 * Turns a smart interface requirement edit from the client into a validated JSON object and saves
 * it through PktMachineEditorRequirementAdd.save.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record PktMachineEditorSmartInterface(String recipeId, int index, String requirementJson,
                                             String newMachine, int ticks, String displayName) {

    public static void encode(PktMachineEditorSmartInterface packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130130_(packet.index);
        buffer.m_130072_(packet.requirementJson, 32767);
        buffer.m_130072_(packet.newMachine, 256);
        buffer.m_130130_(packet.ticks);
        buffer.m_130072_(packet.displayName, 200);
    }

    public static PktMachineEditorSmartInterface decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorSmartInterface(
                buffer.m_130136_(256), buffer.m_130242_(), buffer.m_130136_(32767), buffer.m_130136_(256),
                buffer.m_130242_(), buffer.m_130136_(200));
    }

    static String apply(ServerPlayer player, PktMachineEditorSmartInterface packet) {
        try {
            // An index of -1 is allowed through to save, along with 0 to 511; anything lower or
            // higher, or JSON longer than 32767 characters, is refused before parsing.
            if (packet.index < -1 || packet.index >= 512 || packet.requirementJson.length() > 32767) {
                return "智能接口条件数据无效";
            }
            // Malformed JSON, a non-object value and validation failures all throw
            // RuntimeExceptions, which the catch below turns into a message.
            JsonObject clean = SmartInterfaceEditor.validate(
                    JsonParser.parseString(packet.requirementJson).getAsJsonObject());
            // A RequirementAdd packet is built only to carry the recipe id, machine, ticks and
            // display name. Its other fields get fixed filler values, and the validated JSON and
            // index are passed separately.
            return PktMachineEditorRequirementAdd.save(player,
                    new PktMachineEditorRequirementAdd(
                            packet.recipeId, "", "", false, 1, 1f,
                            packet.newMachine, packet.ticks, packet.displayName),
                    clean, packet.index);
        } catch (RuntimeException invalid) {
            return "智能接口条件无效：" + invalid.getMessage();
        }
    }
}
