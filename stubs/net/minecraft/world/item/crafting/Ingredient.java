// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.Ingredient): the items a recipe slot accepts,
// from {"item": id} / {"tag": id} values (or an array of them), kept in that JSON form.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Ingredient {
    private final JsonElement json;

    private Ingredient(JsonElement json) { this.json = json; }

    /** Reads an ingredient; unknown items are an error as in the game. */
    public static Ingredient m_43917_(JsonElement json) {
        if (json == null || json.isJsonNull()) throw new JsonParseException("Item cannot be null");
        for (JsonObject v : entries(json)) {
            if (v.has("item") && v.has("tag")) throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
            if (v.has("item")) {
                ResourceLocation id = new ResourceLocation(v.get("item").getAsString());
                if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new JsonParseException("Unknown item '" + id + "'");
            } else if (!v.has("tag")) {
                throw new JsonParseException("An ingredient entry needs either a tag or an item");
            }
        }
        return new Ingredient(json.deepCopy());
    }

    public JsonElement m_43942_() { return json.deepCopy(); }

    /** The matching stacks: each named item, and the current members of each named tag. */
    public ItemStack[] m_43908_() {
        List<ItemStack> out = new ArrayList<>();
        for (JsonObject v : entries(json)) {
            if (v.has("item")) {
                out.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(v.get("item").getAsString())), 1));
            } else {
                BuiltInRegistries.f_257033_.m_203431_(ItemTags.create(new ResourceLocation(v.get("tag").getAsString())))
                        .ifPresent(set -> set.m_203614_().map(Holder::m_203334_)
                                .filter(item -> item != Items.f_41852_).forEach(item -> out.add(new ItemStack(item, 1))));
            }
        }
        return out.toArray(new ItemStack[0]);
    }

    /** The {"item"} / {"tag"} entries: the array's elements, or the one object. */
    private static List<JsonObject> entries(JsonElement json) {
        List<JsonObject> values = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> values.add(e.getAsJsonObject()));
        else values.add(json.getAsJsonObject());
        return values;
    }
}
