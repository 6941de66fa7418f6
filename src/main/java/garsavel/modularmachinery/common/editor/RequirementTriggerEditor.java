/*
 * Decides which loaded requirements may get a trigger setting and writes triggerTime and
 * triggerRepeatable into a copy of a requirement's JSON. supports filters by class, IO type and
 * type id, and merge maps its integer arguments onto the two keys.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.Set;

/** 需求触发设置：读写 triggerTime 与 triggerRepeatable。 */
public final class RequirementTriggerEditor {
    private static final Set<String> TYPES = Set.of(
            "modularmachinery:item", "modularmachinery:item_durability",
            "modularmachinery:ingredient_array_input",
            "modularmachinery:fluid", "modularmachinery:gas");

    private RequirementTriggerEditor() {
    }

    /** 仅支持非每 tick、非催化剂的选择器输入需求。 */
    public static boolean supports(Requirement requirement) {
        return requirement instanceof SelectorRequirement
                && requirement.getIOType() == IOType.INPUT
                && !(requirement instanceof Requirement.PerTick)
                && !(requirement instanceof RequirementCatalyst)
                && TYPES.contains(requirement.typeId());
    }

    /** tick 为 -1 或 repeat 为 0 时删除对应字段。 */
    public static JsonObject merge(JsonObject source, int tick, int repeat, int duration) {
        // tick -1 removes triggerTime; repeat 0 removes triggerRepeatable, 1 writes false and 2
        // writes true.
        if (source == null || tick < -1 || repeat < 0 || repeat > 2)
            throw new IllegalArgumentException("触发设置无效");
        // A tick of 0 passes for any duration; a positive tick must be below the recipe time, e.g.
        // tick 20 with duration 20 is rejected while tick 19 is kept.
        if (tick > 0 && tick >= duration)
            throw new IllegalArgumentException("触发 tick 须小于配方运行时间");
        JsonObject result = source.deepCopy();
        if (tick == -1) result.remove("triggerTime");
        else result.addProperty("triggerTime", tick);
        if (repeat == 0) result.remove("triggerRepeatable");
        else result.addProperty("triggerRepeatable", repeat == 2);
        return result;
    }
}
