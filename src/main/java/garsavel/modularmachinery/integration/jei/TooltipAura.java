/*
 * Adds one tooltip line for each aura batch requirement, in requirement order, by serialising it
 * to JSON and reading amount, aura type and a limit.
 */
package garsavel.modularmachinery.integration.jei;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class TooltipAura {
    public static List<Component> lines(MachineRecipe recipe) {
        List<Component> result = new ArrayList<>();
        for (Requirement r : recipe.requirements()) {
            if (r.typeId().equals("modularmachinery:aura")
                    && r instanceof BatchIORequirement req) {
                JsonObject obj = new JsonObject();
                req.writeJson(obj);
                boolean in = r.getIOType() == IOType.INPUT;
                // An input shows its min-aura value; any other IO type shows max-aura.
                result.add(Component.m_237110_("jei.modularmachinery.aura." + (in ? "input" : "output"),
                        obj.get("amount").getAsInt(), obj.get("aura-type").getAsString(),
                        obj.get(in ? "min-aura" : "max-aura").getAsInt()));
            }
        }
        return result;
    }
}
