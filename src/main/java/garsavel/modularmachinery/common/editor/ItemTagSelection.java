/*
 * Helpers for item requirements whose "item" string names a tag, written with the prefix "tag:",
 * instead of a single item. id pulls out the tag location, and members resolves it against the
 * built-in item registry. validate, representative and matches all build on members to reject
 * unusable tags, choose a display stack and filter tags by search text.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemTagSelection {
    private ItemTagSelection() {
    }

    public static boolean isTag(JsonObject requirement) {
        return requirement != null && requirement.has("item")
                && requirement.get("item").isJsonPrimitive()
                && requirement.get("item").getAsString().startsWith("tag:");
    }

    /**
     * Returns null for a string without the prefix; members treats null as empty, so
     * representative falls back for plain item ids.
     */
    public static ResourceLocation id(String item) {
        return item != null && item.startsWith("tag:")
                ? ResourceLocation.m_135820_(item.substring(4)) : null;
    }

    /**
     * An unknown tag yields an empty list, and one specific registry item is always filtered out
     * of the members.
     */
    public static List<Item> members(ResourceLocation tag) {
        if (tag == null) {
            return List.of();
        }
        return BuiltInRegistries.f_257033_.m_203431_(ItemTags.create(tag))
                .map(holders -> holders.m_203614_()
                        .map(holder -> holder.m_203334_())
                        .filter(item -> item != Items.f_41852_)
                        .toList())
                .orElse(List.of());
    }

    /**
     * Tags are allowed only on inputs. The checks run in order, so the output rule fires even for
     * a well-formed tag.
     */
    public static void validate(String item, boolean output) {
        if (output) {
            throw new IllegalArgumentException("物品标签只用于输入；输出请选择具体物品");
        }
        ResourceLocation tag = id(item);
        if (tag == null) {
            throw new IllegalArgumentException("无效的物品标签 ID");
        }
        if (members(tag).isEmpty()) {
            throw new IllegalArgumentException("物品标签不存在或不含可用物品");
        }
    }

    /**
     * Takes the member whose registry key sorts first as text, so the same tag always shows the
     * same item.
     */
    public static ItemStack representative(String item) {
        return members(id(item)).stream()
                .min(Comparator.comparing(value -> BuiltInRegistries.f_257033_.m_7981_(value).toString()))
                .map(ItemStack::new)
                .orElse(ItemStack.f_41583_);
    }

    /**
     * The query is lower-cased and split on whitespace, and every term must match. Terms starting
     * with @ or # test only the tag. A bare term matches the tag id or any member string, and the
     * members supplier is called at most once, only when a bare term misses the tag id.
     */
    public static boolean matches(String filter, ResourceLocation tag,
            Supplier<List<String>> members) {
        String query = filter.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return true;
        }
        List<String> lowerMembers = null;
        for (String term : query.split("\\s+")) {
            if (term.startsWith("@")) {
                if (term.length() == 1 || !tag.m_135827_().contains(term.substring(1))) {
                    return false;
                }
            } else if (term.startsWith("#")) {
                if (term.length() == 1 || !tag.toString().contains(term.substring(1))) {
                    return false;
                }
            } else if (!tag.toString().contains(term)) {
                if (lowerMembers == null) {
                    lowerMembers = members.get().stream()
                            .map(value -> value.toLowerCase(Locale.ROOT)).toList();
                }
                if (lowerMembers.stream().noneMatch(value -> value.contains(term))) {
                    return false;
                }
            }
        }
        return true;
    }
}
