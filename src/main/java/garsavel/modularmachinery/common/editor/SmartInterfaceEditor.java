/*
 * Builds, checks and merges interface_number_input requirement JSON whose interface type must be
 * one the machine declares. options lists the declared types, narrowed across recipes sharing an
 * editable source file; create builds the canonical object, validate rebuilds any input through
 * create, and merge applies a validated edit onto a copy of the existing entry or returns the new
 * one.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;

import java.util.List;
import java.util.TreeSet;

/** 智能接口输入契约：只暴露机器已声明的接口类型。 */
public final class SmartInterfaceEditor {
    private SmartInterfaceEditor() {
    }

    public static boolean isSmart(JsonObject json) {
        return json != null && json.has("type") && json.get("type").isJsonPrimitive()
                && "modularmachinery:interface_number_input".equals(json.get("type").getAsString());
    }

    /** 返回机器声明的有效接口类型，按字典序排序。 */
    public static List<String> options(DynamicMachine machine) {
        if (machine == null) return List.of();
        // Names failing validName are dropped, so only types that create would accept are offered.
        return machine.getSmartInterfaceTypes().keySet().stream()
                .filter(SmartInterfaceEditor::validName).sorted().toList();
    }

    /** 多机共编只提供所有机器都声明的接口。 */
    public static List<String> options(String recipeId, MachineLoader machines,
                                       RecipeLoader recipes) {
        MachineRecipe recipe = recipes.getRecipe(recipeId);
        if (recipe == null) return List.of();
        // A machine that is not found gives an empty list through options(null), and intersecting
        // with it later leaves no types.
        TreeSet<String> types = new TreeSet<>(options(machines.findByName(recipe.machine())));
        String path = recipes.getSourcePath(recipeId);
        if (path != null && recipes.isSourceEditable(recipeId)) {
            for (String otherId : recipes.getRecipeNames()) {
                // Each recipe from the same editable source path, this one included, keeps only
                // the types its machine also declares.
                if (path.equals(recipes.getSourcePath(otherId)))
                    types.retainAll(options(machines.findByName(recipes.getRecipe(otherId).machine())));
            }
        }
        return List.copyOf(types);
    }

    private static boolean validName(String name) {
        return name != null && !name.isBlank() && name.length() <= 256
                && name.chars().noneMatch(Character::isISOControl);
    }

    /** 创建智能接口数值输入条件。 */
    public static JsonObject create(String type, float min, float max) {
        if (!validName(type))
            throw new IllegalArgumentException("请选择有效的智能接口类型");
        // isFinite rejects NaN and both infinities; min equal to max is allowed, e.g. 5 and 5.
        if (!Float.isFinite(min) || !Float.isFinite(max) || min > max)
            throw new IllegalArgumentException("范围须为有限数字，且最小值不能大于最大值");
        JsonObject result = new JsonObject();
        result.addProperty("type", "modularmachinery:interface_number_input");
        result.addProperty("io-type", "input");
        result.addProperty("interface", type);
        result.addProperty("min", min);
        result.addProperty("max", max);
        return result;
    }

    /** 校验并返回规范形态；缺少 max 时取 min。 */
    public static JsonObject validate(JsonObject json) {
        if (!isSmart(json) || !json.has("io-type")
                || !"input".equals(json.get("io-type").getAsString())
                || !json.has("interface") || !json.get("interface").isJsonPrimitive()
                || !json.getAsJsonPrimitive("interface").isString())
            throw new IllegalArgumentException("仅支持智能接口数值输入条件");
        // A number too large for float, such as 1e40, becomes infinity in getAsFloat and is then
        // rejected by create.
        float min = number(json, "min");
        // Passing min for a missing max gives a single-value range, e.g. min 3 alone becomes min
        // 3, max 3.
        return create(json.get("interface").getAsString(), min,
                json.has("max") ? number(json, "max") : min);
    }

    private static float number(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()
                || !json.getAsJsonPrimitive(key).isNumber())
            throw new IllegalArgumentException("上下限必须为数字");
        return json.get(key).getAsFloat();
    }

    /** 校验后用编辑值替换现有条目的接口与范围字段，其余字段保留。 */
    public static JsonObject merge(JsonObject source, JsonObject edited, List<String> options) {
        JsonObject clean = validate(edited);
        if (!options.contains(clean.get("interface").getAsString()))
            throw new IllegalArgumentException("接口类型未在所有对应机器中声明，请重新打开编辑器");
        // A null source means a new entry, so the canonical object is returned as is.
        if (source == null) return clean;
        // The existing entry is validated only so that a source which is not a well-formed smart
        // input is refused; its old values are overwritten below.
        validate(source);
        JsonObject result = source.deepCopy();
        result.add("interface", clean.get("interface"));
        result.add("min", clean.get("min"));
        // max is written only when the source had it or the range is not a single value; e.g. an
        // entry without max edited to 2..2 stays without max, while 2..4 adds max 4.
        if (source.has("max") || clean.get("min").getAsFloat() != clean.get("max").getAsFloat())
            result.add("max", clean.get("max"));
        return result;
    }
}
