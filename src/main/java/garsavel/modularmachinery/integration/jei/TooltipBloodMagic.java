/*
 * Builds blood magic tooltip lines. Will requirements each add a line in requirement order. Life
 * essence amounts are summed into four buckets and emitted first, one line per non-empty bucket.
 */
package garsavel.modularmachinery.integration.jei;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class TooltipBloodMagic {
    private TooltipBloodMagic() {}

    public static List<Component> lines(MachineRecipe recipe) {
        List<Component> result = new ArrayList<>();
        // Bucket index: add 1 for output and 2 for per tick, so a per-tick output lands in 1 + 2 =
        // 3, matching keys[3] "output_rate". Amounts of the same kind add up, and drainRates marks
        // the buckets that were used.
        long[] sumIn = new long[4];
        boolean[] drainRates = new boolean[4];
        for (Requirement r : recipe.requirements()) {
            if (r instanceof BatchIORequirement req && Set.of("modularmachinery:lifeessence", "modularmachinery:will").contains(r.typeId())) {
                JsonObject obj = new JsonObject();
                req.writeJson(obj);
                boolean in = r.getIOType() == IOType.INPUT;
                if (r.typeId().endsWith(":lifeessence")) {
                    int clump = (in ? 0 : 1) + (obj.get("perTick").getAsBoolean() ? 2 : 0);
                    sumIn[clump] += obj.get("amount").getAsLong();
                    drainRates[clump] = true;
                } else {
                    // Will lines go out immediately, with a translated will-type name, and use min
                    // for inputs and max for outputs.
                    result.add(Component.m_237110_("jei.modularmachinery.will." + (in ? "input" : "output"),
                            obj.get("amount").getAsDouble(), Component.m_237115_("will.modularmachinery." + obj.get("will-type").getAsString()), obj.get(in ? "min" : "max").getAsDouble()));
                }
            }
        }
        String[] keys = {"input", "output", "input_rate", "output_rate"};
        // Inserting at index 0 from bucket 3 down leaves the life essence lines first, in the
        // order input, output, input_rate, output_rate.
        for (int i = 3; i >= 0; i--) {
            if (drainRates[i]) {
                result.add(0, Component.m_237110_("jei.modularmachinery.lifeessence." + keys[i], sumIn[i]));
            }
        }
        return result;
    }
}
