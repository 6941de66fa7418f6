/*
 * Builds tooltip lines, in requirement order, for three batch requirement types: starlight,
 * constellation and rainbow. Every other type is skipped. Values are read back by serialising each
 * requirement into a fresh JSON object.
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

public final class TooltipAstralRainbow {
    public static List<Component> lines(MachineRecipe recipe) {
        List<Component> result = new ArrayList<>();
        for (Requirement r : recipe.requirements()) {
            if (r instanceof BatchIORequirement req) {
                JsonObject obj = new JsonObject();
                // Rainbow adds a fixed line and never serialises its requirement, while the other
                // two cases read one field each from the JSON.
                switch (r.typeId()) {
                    case "modularmachinery:starlight":
                        req.writeJson(obj);
                        // Any IO type other than INPUT uses the output key.
                        result.add(Component.m_237110_("jei.modularmachinery.starlight." + (r.getIOType() == IOType.INPUT ? "input" : "output"),
                                obj.get("amount").getAsFloat()));
                        break;
                    case "modularmachinery:constellation":
                        req.writeJson(obj);
                        result.add(Component.m_237110_("jei.modularmachinery.constellation", obj.get("constellation").getAsString()));
                        break;
                    case "modularmachinery:rainbow":
                        result.add(Component.m_237115_("jei.modularmachinery.rainbow"));
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
}
