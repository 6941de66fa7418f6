package garsavel.modularmachinery.common.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.editor.IngredientGroupEditor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Request to save an ingredient group requirement, given as raw JSON, through the
 * shared requirement save path.
 */
public record PktMachineEditorIngredientGroup(String recipeId, int index, String requirementJson,
                                              String newMachine, int ticks, String displayName) {

    public static void encode(PktMachineEditorIngredientGroup packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.recipeId, 256);
        buffer.m_130130_(packet.index);
        buffer.m_130072_(packet.requirementJson, 32767);
        buffer.m_130072_(packet.newMachine, 256);
        buffer.m_130130_(packet.ticks);
        buffer.m_130072_(packet.displayName, 200);
    }

    public static PktMachineEditorIngredientGroup decode(FriendlyByteBuf buffer) {
        return new PktMachineEditorIngredientGroup(
                buffer.m_130136_(256), buffer.m_130242_(), buffer.m_130136_(32767), buffer.m_130136_(256),
                buffer.m_130242_(), buffer.m_130136_(200));
    }

    static String apply(ServerPlayer player, PktMachineEditorIngredientGroup packet) {
        try {
            // Index -1 appends (or creates the recipe when newMachine is set); 0 through 511
            // replaces that entry.
            if (packet.index < -1 || packet.index >= 512 || packet.requirementJson.length() > 32767) {
                return "候选组需求数据无效";
            }
            // Malformed JSON or a non-object root throws a RuntimeException, reported below.
            JsonObject clean = IngredientGroupEditor.validate(
                    JsonParser.parseString(packet.requirementJson).getAsJsonObject());
            return PktMachineEditorRequirementAdd.save(player,
                    new PktMachineEditorRequirementAdd(
                            packet.recipeId, "", "", false, 1, 1f,
                            packet.newMachine, packet.ticks, packet.displayName),
                    clean, packet.index);
        } catch (RuntimeException invalid) {
            return "候选组需求无效：" + invalid.getMessage();
        }
    }
}
