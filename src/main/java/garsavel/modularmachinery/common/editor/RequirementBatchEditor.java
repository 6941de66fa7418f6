/*
 * Maps a requirement's optional boolean parallelizeUnaffected key to three policy codes and back.
 * policy reads the key, merge writes a chosen code into a copy of the JSON, and applySource pushes
 * a stored value onto a loaded Requirement; supports decides which requirements are offered the
 * setting at all.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;

import java.util.Set;

/** 需求并行批量设置：读写 parallelizeUnaffected 字段。 */
public final class RequirementBatchEditor {
    public static final String KEY = "parallelizeUnaffected";
    public static final int DEFAULT = 0;
    public static final int FOLLOW = 1;
    public static final int EXEMPT = 2;

    /**
     * Type ids for which supports offers the setting; a Parallelizable requirement of any other
     * type is not offered it.
     */
    private static final Set<String> TYPES = Set.of(
            "modularmachinery:item", "modularmachinery:item_durability",
            "modularmachinery:fluid", "modularmachinery:fluid_pertick",
            "modularmachinery:energy", "modularmachinery:ingredient_array_input",
            "modularmachinery:gas", "modularmachinery:gas_pertick");

    private RequirementBatchEditor() {}

    /** 仅对可并行且非催化剂的已知需求类型开放该设置。 */
    public static boolean supports(Requirement requirement) {
        return requirement instanceof Requirement.Parallelizable
                && !(requirement instanceof RequirementCatalyst)
                && TYPES.contains(requirement.typeId());
    }

    public static int policy(JsonObject source) {
        // An absent key gives DEFAULT, true gives EXEMPT and false gives FOLLOW; a string, number,
        // null or object value throws.
        if (source == null || !source.has(KEY)) return DEFAULT;
        if (source.get(KEY).isJsonPrimitive()
                && source.getAsJsonPrimitive(KEY).isBoolean())
            return source.get(KEY).getAsBoolean() ? EXEMPT : FOLLOW;
        throw new IllegalArgumentException("parallelizeUnaffected 须为布尔值");
    }

    /** DEFAULT 删除字段，其余取值写入布尔值。 */
    public static JsonObject merge(JsonObject source, int policy) {
        if (source == null || policy < DEFAULT || policy > EXEMPT)
            throw new IllegalArgumentException("需求批量设置无效");
        JsonObject result = source.deepCopy();
        // Inverse of policy: FOLLOW writes false and EXEMPT writes true, so merging the code that
        // policy read keeps the stored value.
        if (policy == DEFAULT) result.remove(KEY);
        else result.addProperty(KEY, policy == EXEMPT);
        return result;
    }

    /** 源文件含该字段时将其应用到需求；不支持的需求抛出异常。 */
    public static void applySource(Requirement requirement, JsonObject source) {
        if (!source.has(KEY)) return;
        // policy runs before the type check, so a non-boolean value is reported as such even for a
        // requirement that cannot take the setting.
        int policy = policy(source);
        if (requirement instanceof Requirement.Parallelizable parallel)
            parallel.setParallelizeUnaffected(policy == EXEMPT);
        else
            throw new IllegalArgumentException("该需求不支持 parallelizeUnaffected");
    }
}
