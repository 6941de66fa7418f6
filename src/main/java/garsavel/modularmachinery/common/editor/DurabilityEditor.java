/*
 * Normalizes item input requirements that consume durability, stored as Gson JsonObjects, and
 * checks them. isDurability decides whether a requirement belongs here. validate rebuilds it
 * through create from its item, amount, consumeDurability and chance fields. merge lays a
 * validated edit over a copy of an existing source. Both single items and tags are accepted, but
 * create requires the item, or at least one tag member, to pass damageable.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 耐久需求编辑器：把物品或物品标签写成耐久消耗输入。
 */
public final class DurabilityEditor {

    public static final String ALIAS = "modularmachinery:item_durability";

    private DurabilityEditor() {
    }

    public static boolean isDurability(final JsonObject json) {
        if (json == null || !json.has("type")) {
            return false;
        }
        final String type = json.get("type").getAsString();
        if (ALIAS.equals(type)) {
            return true;
        }
        // A plain item requirement counts only when consumeDurability is nonzero: 0 gives false
        // and 3 gives true. A non-numeric value also gives true, so validate later rejects it with
        // an integer error.
        if ("modularmachinery:item".equals(type) && json.has("consumeDurability")) {
            try {
                return json.get("consumeDurability").getAsBigDecimal().signum() != 0;
            } catch (RuntimeException ignored) {
                return true;
            }
        }
        return false;
    }

    public static boolean damageable(final Item item) {
        final ItemStack stack = item.m_7968_();
        return stack.m_41763_() && stack.m_41776_() > 0;
    }

    public static boolean usableTag(final ResourceLocation tag) {
        return ItemTagSelection.members(tag).stream().anyMatch(DurabilityEditor::damageable);
    }

    public static JsonObject create(final String resource, final int uses, final int damage, final float chance) {
        // The base item requirement is built first, so its own checks on resource, uses and chance
        // run before the damage range and damageability checks below.
        final JsonObject result = BasicRequirementType.ITEM.create(resource, false, uses, chance);
        if (damage < 1 || damage > 2_000_000_000) {
            throw new IllegalArgumentException("每次耐久消耗必须为 1～2000000000");
        }
        // A resource prefixed with tag: is checked through its members; any other resource is
        // looked up as one registry item.
        if (resource.startsWith("tag:")) {
            if (!usableTag(ItemTagSelection.id(resource))) {
                throw new IllegalArgumentException("标签内没有可消耗耐久的物品");
            }
        } else if (!damageable(BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(resource)))) {
            throw new IllegalArgumentException("请选择可消耗耐久的工具或物品");
        }
        result.addProperty("consumeDurability", damage);
        return result;
    }

    /**
     * Among the damageable members of the resource's tag, this picks the one whose registry string
     * sorts first, so every call returns the same item. With no such member it falls back to
     * ItemStack.f_41583_.
     */
    public static ItemStack representative(final String resource) {
        return ItemTagSelection.members(ItemTagSelection.id(resource)).stream()
                .filter(DurabilityEditor::damageable)
                .min(Comparator.comparing(item -> BuiltInRegistries.f_257033_.m_7981_(item).toString()))
                .map(ItemStack::new)
                .orElse(ItemStack.f_41583_);
    }

    public static boolean canEdit(final JsonObject json) {
        try {
            validate(json);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static JsonObject validate(final JsonObject json) {
        if (!isDurability(json) || !json.has("io-type") || !"input".equals(json.get("io-type").getAsString())
                || json.has("nbt") || json.has("nbt-display") || !json.has("item") || !json.get("item").isJsonPrimitive()
                || !json.getAsJsonPrimitive("item").isString()) {
            throw new IllegalArgumentException("仅支持无 NBT 的耐久输入；高级条件请修改源文件");
        }
        if (json.has("chance")
                && (!json.get("chance").isJsonPrimitive() || !json.getAsJsonPrimitive("chance").isNumber())) {
            throw new IllegalArgumentException("扣耐久概率必须为 0～1 的数字");
        }
        final float chance = json.has("chance") ? json.get("chance").getAsFloat() : 1F;
        // A missing amount defaults to 1 and a missing consumeDurability to 0, which create then
        // rejects, so a damage of at least 1 must be stated.
        return create(json.get("item").getAsString(), integer(json, "amount", 1),
                integer(json, "consumeDurability", 0), chance);
    }

    public static JsonObject merge(final JsonObject source, final JsonObject edited) {
        final JsonObject clean = validate(edited);
        if (source != null && !canEdit(source)) {
            throw new IllegalArgumentException("源需求不是普通耐久输入，或包含高级条件，请修改源文件");
        }
        // A source naming a tag cannot be edited into a single item, or the reverse.
        if (source != null && ItemTagSelection.isTag(source) != ItemTagSelection.isTag(clean)) {
            throw new IllegalArgumentException("请保持具体工具或标签类型，更改类型请另建需求");
        }
        // Copying the source and overwriting only these four keys keeps its type, io-type and
        // other fields, so an alias-typed source stays alias-typed.
        final JsonObject result = source == null ? clean : source.deepCopy();
        for (final String key : List.of("item", "amount", "chance", "consumeDurability")) {
            result.add(key, clean.get(key));
        }
        return result;
    }

    /**
     * 读取整数字段；缺失时返回默认值，非整数时报错。
     */
    private static int integer(final JsonObject json, final String key, final int fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        try {
            if (!json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isNumber()) {
                throw new IllegalArgumentException();
            }
            // intValueExact rejects fractions and values outside int, e.g. 2.5 or 3000000000. The
            // catch turns those and the non-number case into one message.
            return json.get(key).getAsBigDecimal().intValueExact();
        } catch (final RuntimeException ignored) {
            throw new IllegalArgumentException("使用次数和每次耐久消耗必须为整数");
        }
    }
}
