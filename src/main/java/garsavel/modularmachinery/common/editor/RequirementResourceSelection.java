/*
 * Decides whether a requirement's item or fluid id may be swapped and performs the swap on a copy.
 * key picks the field from the type, canReplace either hands the question to the durability or
 * per-tick fluid editors or test-builds the entry through BasicRequirementType, and replace
 * repeats that build with the new id and copies only the resulting field back.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

/** 需求资源重新选择：按需求类型定位物品或流体字段并替换。 */
public final class RequirementResourceSelection {
    private RequirementResourceSelection() {
    }

    /** 燃料与未知类型返回空字段名。 */
    public static String key(JsonObject requirement) {
        if (FuelEditor.isFuel(requirement))
            return "";
        if (requirement == null || !requirement.has("type"))
            return "";
        // item_durability shares the item field and fluid_pertick the fluid field; an empty key
        // makes canReplace answer false.
        return switch (requirement.get("type").getAsString()) {
            case "modularmachinery:item", "modularmachinery:item_durability" -> "item";
            case "modularmachinery:fluid", "modularmachinery:fluid_pertick" -> "fluid";
            default -> "";
        };
    }

    /** 耐久与每 tick 流体需求交给各自编辑器判断；含 NBT 的需求不可替换。 */
    public static boolean canReplace(JsonObject requirement) {
        if (DurabilityEditor.isDurability(requirement))
            return DurabilityEditor.canEdit(requirement);
        if (FluidTickEditor.isRate(requirement))
            return FluidTickEditor.canEdit(requirement);
        String key = key(requirement);
        if (key.isEmpty() || !requirement.has(key) || !requirement.get(key).isJsonPrimitive())
            return false;
        if (requirement.has("nbt") || requirement.has("nbt-display")) return false;
        // The current id is built once as a test with the fixed values 1 and 1f; if create rejects
        // it with IllegalArgumentException, the entry is reported as not replaceable instead of
        // throwing.
        try {
            BasicRequirementType.fromKey(key)
                    .create(requirement.get(key).getAsString(), requirement.has("io-type")
                            && "output".equals(requirement.get("io-type").getAsString()), 1, 1f);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /** 替换资源字段，其余字段保持不变。 */
    public static JsonObject replace(JsonObject requirement, String resourceId) {
        if (!canReplace(requirement))
            throw new IllegalArgumentException("仅支持普通物品、物品标签输入和流体；NBT 等需求请修改源文件");
        String key = key(requirement);
        // A tag entry must receive a tag: id and a plain item entry a plain id; e.g. replacing a
        // tag entry with a bare item id throws.
        if ("item".equals(key) && ItemTagSelection.isTag(requirement) != resourceId.startsWith("tag:"))
            throw new IllegalArgumentException("重新选择时请保持物品或标签类型；更改类型请另建需求");
        JsonObject validated = BasicRequirementType.fromKey(key)
                .create(resourceId, requirement.has("io-type")
                        && "output".equals(requirement.get("io-type").getAsString()), 1, 1f);
        JsonObject draft = requirement.deepCopy();
        if (DurabilityEditor.isDurability(requirement)) {
            DurabilityEditor.create(resourceId, 1, 1, 1f);
        }
        // Only the resource field comes from the built object; every other key of the original
        // stays as it was.
        draft.add(key, validated.get(key));
        return draft;
    }
}
