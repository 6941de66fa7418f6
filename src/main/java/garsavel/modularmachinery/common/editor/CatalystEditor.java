package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Edits catalyst inputs: ingredient groups typed "modularmachinery:catalyst" that also carry a
 * modifiers list and optional tooltips. The group part is checked and merged by
 * IngredientGroupEditor on a retyped copy, and the catalyst type is restored afterwards. To edit a
 * catalyst, the draft is stamped with assignOrigins, the user edits it, and merge(source, edited)
 * is called. merge uses each modifier's editor-origin-index to start from the matching source
 * modifier, so keys the editor does not touch are kept.
 */
public final class CatalystEditor {

    public static final String TYPE = "modularmachinery:catalyst";
    public static final int MAX_MODIFIERS = 32;

    /**
     * Order matters: index 0 is the default target of a new modifier, and indexes 0 and 1
     * (duration, energy) may not set affectChance.
     */
    public static final List<String> TARGETS = List.of(
            "modularmachinery:duration",
            "modularmachinery:energy",
            "modularmachinery:item",
            "modularmachinery:fluid");

    private CatalystEditor() {
    }

    /**
     * Null-safe, but getAsString throws if "type" is not a primitive.
     */
    public static boolean isCatalyst(JsonObject json) {
        return json != null && json.has("type") && TYPE.equals(json.get("type").getAsString());
    }

    public static JsonObject empty() {
        JsonObject json = IngredientGroupEditor.empty(false);
        json.addProperty("type", TYPE);
        json.add("modifiers", new JsonArray());
        return json;
    }

    /** 催化剂的验证/合并委托通用候选组逻辑。 */
    private static JsonObject asGroup(JsonObject json) {
        JsonObject group = json.deepCopy();
        group.addProperty("type", "modularmachinery:ingredient_array_input");
        return group;
    }

    public static JsonObject validate(JsonObject json) {
        // A missing io-type is accepted; one that is present must be "input".
        if (!isCatalyst(json) || json.has("io-type") && !"input".equals(json.get("io-type").getAsString())) {
            throw new IllegalArgumentException("催化剂只能用于输入");
        }
        JsonObject result = IngredientGroupEditor.validate(asGroup(json));
        result.addProperty("type", TYPE);

        // Modifiers and tooltips are rebuilt from the input here instead of being taken from the
        // group result.
        JsonArray modifiers = new JsonArray();
        if (json.has("modifiers")) {
            // A non-array and a list longer than 32 entries both fail with the same message.
            if (!json.get("modifiers").isJsonArray() || json.getAsJsonArray("modifiers").size() > MAX_MODIFIERS) {
                throw new IllegalArgumentException("催化剂最多支持 " + MAX_MODIFIERS + " 个修改器");
            }
            for (JsonElement element : json.getAsJsonArray("modifiers")) {
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("修改器格式无效");
                }
                modifiers.add(validateModifier(element.getAsJsonObject()));
            }
        }
        result.add("modifiers", modifiers);

        if (json.has("tooltips")) {
            if (!json.get("tooltips").isJsonArray()) {
                throw new IllegalArgumentException("催化剂提示须为文字数组");
            }
            ArrayList<String> lines = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("tooltips")) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    lines.add(element.getAsString());
                } else {
                    throw new IllegalArgumentException("催化剂提示每行须为文字");
                }
            }
            // The lines are collected only for RecipeTooltipEditor's checks; the stored value is a
            // deep copy of the original array.
            RecipeTooltipEditor.validate(lines);
            result.add("tooltips", json.getAsJsonArray("tooltips").deepCopy());
        }
        return result;
    }

    /**
     * The default modifier is an input duration modifier with operation 1 and multiplier 0.5;
     * origin -1 marks it as new, with no source modifier.
     */
    public static JsonObject modifier() {
        JsonObject modifier = new JsonObject();
        modifier.addProperty("target", TARGETS.get(0));
        modifier.addProperty("io", "input");
        modifier.addProperty("operation", 1);
        modifier.addProperty("multiplier", 0.5f);
        modifier.addProperty("affectChance", false);
        modifier.addProperty("editor-origin-index", -1);
        return modifier;
    }

    /**
     * Every failure is collapsed into one IllegalArgumentException by the catch below: a missing
     * key (null from get), a non-primitive value (getAsJsonPrimitive throws), or an
     * ArithmeticException from intValueExact.
     */
    public static JsonObject validateModifier(JsonObject json) {
        try {
            String target = json.get("target").getAsString();
            String io = json.get("io").getAsString();
            if (!TARGETS.contains(target) || !List.of("input", "output").contains(io)) {
                throw new IllegalArgumentException();
            }
            if (!json.getAsJsonPrimitive("operation").isNumber()
                    || !json.getAsJsonPrimitive("multiplier").isNumber()) {
                throw new IllegalArgumentException();
            }
            // intValueExact rejects fractions such as 1.5 and values outside the int range.
            int operation = json.get("operation").getAsBigDecimal().intValueExact();
            float multiplier = json.get("multiplier").getAsFloat();
            // Only operation 0 and 1 are allowed.
            if (operation < 0 || operation > 1 || !Float.isFinite(multiplier)) {
                throw new IllegalArgumentException();
            }
            boolean affectChance = false;
            if (json.has("affectChance")) {
                if (!json.getAsJsonPrimitive("affectChance").isBoolean()) {
                    throw new IllegalArgumentException();
                }
                affectChance = json.get("affectChance").getAsBoolean();
            }
            if ((target.equals(TARGETS.get(0)) || target.equals(TARGETS.get(1))) && affectChance) {
                throw new IllegalArgumentException();
            }
            JsonObject result = new JsonObject();
            result.addProperty("target", target);
            result.addProperty("io", io);
            result.addProperty("operation", operation);
            result.addProperty("multiplier", multiplier);
            result.addProperty("affectChance", affectChance);
            // The origin is kept so that merge can map the modifier back to its source; any int
            // passes here, and merge checks the range.
            if (json.has("editor-origin-index")) {
                if (!json.getAsJsonPrimitive("editor-origin-index").isNumber()) {
                    throw new IllegalArgumentException();
                }
                result.addProperty("editor-origin-index",
                        json.get("editor-origin-index").getAsBigDecimal().intValueExact());
            }
            return result;
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException(
                    "修改器须选择时间／能量／物品／流体、输入或输出、加法或乘法，并填写有限数值；时间和能量不支持概率修改");
        }
    }

    /**
     * Precondition: the draft has a "modifiers" array of objects. Each modifier is stamped with
     * its position, replacing any earlier index.
     */
    public static void assignOrigins(JsonObject draft) {
        JsonArray modifiers = draft.getAsJsonArray("modifiers");
        for (int index = 0; index < modifiers.size(); index++) {
            modifiers.get(index).getAsJsonObject().addProperty("editor-origin-index", index);
        }
    }

    /**
     * A null source means a new catalyst. The source is validated only so that an invalid one is
     * rejected; the validated copy is discarded, and the raw source modifiers are used below.
     */
    public static JsonObject merge(JsonObject source, JsonObject edited) {
        if (!isCatalyst(edited) || source != null && !isCatalyst(source)) {
            throw new IllegalArgumentException("不能将催化剂与普通候选组互换");
        }
        JsonObject cleanEdited = validate(edited);
        if (source != null) {
            validate(source);
        }
        JsonObject result = IngredientGroupEditor.merge(
                source == null ? null : asGroup(source), asGroup(cleanEdited));
        result.addProperty("type", TYPE);
        JsonArray oldModifiers =
                source != null && source.has("modifiers") ? source.getAsJsonArray("modifiers") : new JsonArray();
        JsonArray merged = new JsonArray();
        HashSet<Integer> usedOrigins = new HashSet<>();
        for (JsonElement element : cleanEdited.getAsJsonArray("modifiers")) {
            JsonObject edit = element.getAsJsonObject();
            int origin = edit.has("editor-origin-index") ? edit.get("editor-origin-index").getAsInt() : -1;
            // -1 means a new modifier. Otherwise the index must point into the source list, and
            // each source modifier may be claimed at most once. With two source modifiers, origins
            // [1, 1] fail on the second 1, and [2] fails the range check.
            if (origin < -1 || origin >= oldModifiers.size() || origin >= 0 && !usedOrigins.add(origin)) {
                throw new IllegalArgumentException("修改器来源已失效，请重新打开编辑器");
            }
            // Starting from a copy of the source modifier keeps any keys outside the five edited
            // fields.
            JsonObject output = origin < 0
                    ? new JsonObject()
                    : oldModifiers.get(origin).getAsJsonObject().deepCopy();
            for (String key : List.of("target", "io", "operation", "multiplier", "affectChance")) {
                output.add(key, edit.get(key));
            }
            // Removed because a copied source modifier may still carry the index, and it must not
            // be saved.
            output.remove("editor-origin-index");
            merged.add(output);
        }
        result.add("modifiers", merged);
        if (cleanEdited.has("tooltips")) {
            result.add("tooltips", cleanEdited.getAsJsonArray("tooltips").deepCopy());
        }
        return result;
    }

    /**
     * An unknown target is returned unchanged as its own label.
     */
    public static String targetLabel(String target) {
        return switch (target) {
            case "modularmachinery:duration" -> "运行时间";
            case "modularmachinery:energy" -> "能量 FE/t";
            case "modularmachinery:item" -> "物品";
            case "modularmachinery:fluid" -> "流体";
            default -> target;
        };
    }
}
