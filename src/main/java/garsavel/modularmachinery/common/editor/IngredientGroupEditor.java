/*
 * Validates and round-trips candidate-group requirement JSON for the editor: an input filled by
 * any one of several items, or an output picked by weight from several items. validate builds a
 * new normalized object holding only the fields the editor handles, and throws
 * IllegalArgumentException for anything outside that subset. draft tags each normalized candidate
 * with its source index under ORIGIN. merge uses those indices to lay each edited candidate over a
 * deep copy of its source entry, so fields the editor never shows are kept. Catalyst groups are
 * detected first and handed to CatalystEditor on each of these paths.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public final class IngredientGroupEditor {
    /**
     * Type value of a plain candidate group; isGroup also accepts catalyst JSON, which carries a
     * different type.
     */
    public static final String TYPE = "modularmachinery:ingredient_array_input";
    /**
     * Editor-only key holding a candidate's index in the source "items" array, or -1 for a
     * candidate added in the editor; merge strips it before returning.
     */
    public static final String ORIGIN = "editor-origin-index";
    public static final int MAX_CANDIDATES = 64;

    private IngredientGroupEditor() {
    }

    /**
     * Null-safe, but a "type" value that is not a primitive makes getAsString throw rather than
     * return false.
     */
    public static boolean isGroup(JsonObject json) {
        return json != null && json.has("type")
                && (TYPE.equals(json.get("type").getAsString()) || CatalystEditor.isCatalyst(json));
    }

    /**
     * Only an explicit "output" counts; a group with no "io-type" is treated as an input.
     */
    public static boolean isOutput(JsonObject json) {
        return isGroup(json)
                && json.has("io-type")
                && "output".equals(json.get("io-type").getAsString());
    }

    public static JsonObject empty() {
        return empty(false);
    }

    /**
     * Fresh skeleton with chance 1 and no items; validate starts from it, so a normalized plain
     * group always has exactly these four keys.
     */
    public static JsonObject empty(boolean output) {
        JsonObject json = new JsonObject();
        json.addProperty("type", TYPE);
        json.addProperty("io-type", output ? "output" : "input");
        json.addProperty("chance", 1F);
        json.add("items", new JsonArray());
        return json;
    }

    /**
     * Any RuntimeException from validate, including Gson type errors on malformed fields, becomes
     * false.
     */
    public static boolean canEdit(JsonObject json) {
        try {
            validate(json);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Catalysts are checked first because isGroup accepts them but the rules below do not fit
     * them. The input object is only read, never changed.
     */
    public static JsonObject validate(JsonObject json) {
        if (CatalystEditor.isCatalyst(json)) {
            return CatalystEditor.validate(json);
        }
        if (!isGroup(json)
                || json.has("io-type") && !Set.of("input", "output")
                        .contains(json.get("io-type").getAsString())
                || json.has("nbt") || json.has("nbt-display")
                || !json.has("items") || !json.get("items").isJsonArray()) {
            throw new IllegalArgumentException("仅支持无 NBT 的候选输入组和随机物品输出组");
        }
        boolean output = isOutput(json);
        JsonArray source = json.getAsJsonArray("items");
        // Both an empty list and more than 64 candidates are rejected.
        if (source.isEmpty() || source.size() > MAX_CANDIDATES) {
            throw new IllegalArgumentException("候选物品组需要 1～64 个候选项");
        }
        // A missing group chance means 1. NaN and infinities fail isFinite, so only values in [0,
        // 1] pass.
        float groupChance = json.has("chance") ? json.get("chance").getAsFloat() : 1F;
        if (!Float.isFinite(groupChance) || groupChance < 0F || groupChance > 1F) {
            throw new IllegalArgumentException("概率必须为 0～1");
        }
        JsonObject result = empty(output);
        result.addProperty("chance", groupChance);
        boolean positiveWeight = false;
        for (JsonElement element : source) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("候选物品数据无效");
            }
            JsonObject item = element.getAsJsonObject();
            if (item.has("nbt") || item.has("nbt-display") || item.has("consumeDurability")
                    || !item.has("item") || !item.get("item").isJsonPrimitive()
                    || !item.getAsJsonPrimitive("item").isString()) {
                throw new IllegalArgumentException("候选项仅支持具体物品或物品标签，NBT 和耐久需求请修改源文件");
            }

            // Amount falls back from the candidate to the group-level "amount" to 1, and min/max
            // fall back to that amount. For example, group amount 3 and a candidate with only
            // maxAmount 5 gives amount 3, min 3, max 5: valid for an output, rejected for an
            // input.
            int defaultAmount = integer(json, "amount", 1);
            int amount = integer(item, "amount", defaultAmount);
            int minAmount = integer(item, "minAmount", amount);
            int maxAmount = integer(item, "maxAmount", amount);
            float chance = item.has("chance") ? item.get("chance").getAsFloat() : 1F;
            // Inputs must have a fixed amount and a chance of exactly 1.
            if (!output && (minAmount != amount || maxAmount != amount || chance != 1F)) {
                throw new IllegalArgumentException("输入候选项的随机数量或特殊权重请在源文件中编辑");
            }
            // For outputs, chance works as a selection weight, so it may exceed 1 but must be
            // finite and non-negative.
            if (output && (minAmount < 1 || maxAmount > 64 || minAmount > maxAmount
                    || !Float.isFinite(chance) || chance < 0F)) {
                throw new IllegalArgumentException("数量范围必须为 1～64 且最少不大于最多；权重必须为非负有限数");
            }
            // Only the "item" field of the built requirement is kept; amount and the other fields
            // come from the values read above.
            JsonObject base = BasicRequirementType.ITEM.create(
                    item.get("item").getAsString(), output, amount, 1F);
            JsonObject entry = new JsonObject();
            entry.add("item", base.get("item"));
            entry.addProperty("amount", amount);
            if (output) {
                entry.addProperty("minAmount", minAmount);
                entry.addProperty("maxAmount", maxAmount);
                entry.addProperty("chance", chance);
                positiveWeight |= chance > 0F;
            }
            // ORIGIN is carried through because merge re-validates the edited draft and still
            // needs the mapping; a non-integer value throws here.
            if (item.has(ORIGIN)) {
                entry.addProperty(ORIGIN, integer(item, ORIGIN, -1));
            }
            result.getAsJsonArray("items").add(entry);
        }
        // With a group chance of 0 every weight may be 0. Otherwise at least one candidate must
        // have a positive weight.
        if (output && groupChance > 0F && !positiveWeight) {
            throw new IllegalArgumentException("产出概率大于 0 时，至少一个产物的权重须大于 0");
        }
        return result;
    }

    /**
     * Each ORIGIN is overwritten with its position, which equals the source index because validate
     * keeps the candidates' order and count.
     */
    public static JsonObject draft(JsonObject source) {
        JsonObject draft = validate(source);
        for (int index = 0; index < draft.getAsJsonArray("items").size(); index++) {
            draft.getAsJsonArray("items").get(index).getAsJsonObject()
                    .addProperty(ORIGIN, index);
        }
        if (CatalystEditor.isCatalyst(draft)) {
            CatalystEditor.assignOrigins(draft);
        }
        return draft;
    }

    public static JsonObject candidate(String resource) {
        return candidate(resource, false);
    }

    /**
     * The -1 origin tells merge to build this entry from scratch rather than copy a source entry.
     */
    public static JsonObject candidate(String resource, boolean output) {
        JsonObject item = BasicRequirementType.ITEM.create(resource, output, 1, 1F);
        JsonObject entry = new JsonObject();
        entry.add("item", item.get("item"));
        entry.addProperty("amount", 1);
        if (output) {
            entry.addProperty("minAmount", 1);
            entry.addProperty("maxAmount", 1);
            entry.addProperty("chance", 1F);
        }
        entry.addProperty(ORIGIN, -1);
        return entry;
    }

    /**
     * The edited draft is validated before the source is checked, and the direction must stay the
     * same. With a null source the result starts from an empty skeleton; otherwise the source's
     * other top-level fields survive, and only "items" and "chance" are replaced.
     */
    public static JsonObject merge(JsonObject source, JsonObject edited) {
        if (CatalystEditor.isCatalyst(source) || CatalystEditor.isCatalyst(edited)) {
            return CatalystEditor.merge(source, edited);
        }
        JsonObject clean = validate(edited);
        if (source != null && !canEdit(source)) {
            throw new IllegalArgumentException("该候选组包含高级条件，请修改源文件");
        }
        if (source != null && isOutput(source) != isOutput(clean)) {
            throw new IllegalArgumentException("重新编辑时不能改变候选组的输入输出方向");
        }
        JsonObject result = source == null ? empty(isOutput(clean)) : source.deepCopy();
        JsonArray items = new JsonArray();
        Set<Integer> usedOrigins = new HashSet<>();
        for (JsonElement element : clean.getAsJsonArray("items")) {
            JsonObject selected = element.getAsJsonObject();
            // -1 marks a newly added candidate; other values point into the source items and may be used once
            int origin = integer(selected, ORIGIN, -1);
            // With 3 source items, only -1, 0, 1 and 2 pass, and a second candidate claiming the
            // same origin is rejected. With a null source only -1 passes.
            if (origin < -1
                    || origin >= (source == null ? 0 : source.getAsJsonArray("items").size())
                    || origin >= 0 && !usedOrigins.add(origin)) {
                throw new IllegalArgumentException("候选项来源已失效，请重新打开编辑器");
            }
            // The copy leaves the source untouched, and the reused entry keeps any source fields
            // the editor does not manage.
            JsonObject entry = origin < 0
                    ? new JsonObject()
                    : source.getAsJsonArray("items").get(origin).getAsJsonObject().deepCopy();
            entry.add("item", selected.get("item"));
            entry.add("amount", selected.get("amount"));
            if (isOutput(clean)) {
                entry.add("minAmount", selected.get("minAmount"));
                entry.add("maxAmount", selected.get("maxAmount"));
                entry.add("chance", selected.get("chance"));
            } else {
                // For inputs, min/max are rewritten only if the source entry had them, keeping
                // them equal to the new amount so the quantity stays fixed.
                if (entry.has("minAmount")) {
                    entry.add("minAmount", selected.get("amount"));
                }
                if (entry.has("maxAmount")) {
                    entry.add("maxAmount", selected.get("amount"));
                }
            }
            // Removed so the editor-only key never reaches the saved result.
            entry.remove(ORIGIN);
            items.add(entry);
        }
        result.add("items", items);
        result.add("chance", clean.get("chance"));
        return result;
    }

    /**
     * The stored chance of the selected slot is replaced by selectedWeight, so an unsaved weight
     * can be previewed. A missing chance counts as 1. For example, weights 1 and 3 with slot 0
     * previewed at 2 gives 2 / (2 + 3) = 0.4. An invalid weight, a bad index or a zero total gives
     * 0, and the group chance is not applied.
     */
    public static double selectionShare(JsonObject group, int selected, float selectedWeight) {
        if (!Float.isFinite(selectedWeight) || selectedWeight < 0F) {
            return 0D;
        }
        JsonArray items = group.getAsJsonArray("items");
        if (selected < 0 || selected >= items.size()) {
            return 0D;
        }
        double total = 0D;
        for (int index = 0; index < items.size(); index++) {
            JsonObject item = items.get(index).getAsJsonObject();
            float weight = index == selected ? selectedWeight
                    : item.has("chance") ? item.get("chance").getAsFloat() : 1F;
            if (!Float.isFinite(weight) || weight < 0F) {
                return 0D;
            }
            total += weight;
        }
        return total <= 0D ? 0D : selectedWeight / total;
    }

    /**
     * Values such as 2.0 are accepted as 2. Fractions, out-of-int values (intValueExact throws
     * ArithmeticException) and non-numbers all become one IllegalArgumentException.
     */
    private static int integer(JsonObject json, String key, int fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        try {
            if (!json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isNumber()) {
                throw new IllegalArgumentException();
            }
            return json.get(key).getAsBigDecimal().intValueExact();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("数量或候选项索引必须为整数");
        }
    }
}
