// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.AbstractCookingRecipe): one ingredient cooked
// into a result, with experience and cooking time, read from a data recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    protected final RecipeType<?> f_43726_;
    protected final ResourceLocation f_43727_;
    protected final String f_43728_;
    protected final Ingredient f_43729_;
    protected final ItemStack f_43730_;
    protected final float f_43731_;
    protected final int f_43732_;

    /**
     * Unlike the game's constructor, this one takes no cooking book category, and the stub has no
     * getters for the group or the cooking time.
     */
    public AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, String group, Ingredient ingredient,
                                 ItemStack result, float experience, int cookingTime) {
        this.f_43726_ = type;
        this.f_43727_ = id;
        this.f_43728_ = group;
        this.f_43729_ = ingredient;
        this.f_43730_ = result;
        this.f_43731_ = experience;
        this.f_43732_ = cookingTime;
    }

    @Override public ResourceLocation m_6423_() { return f_43727_; }
    @Override public RecipeType<?> m_6671_() { return f_43726_; }
    @Override public ItemStack m_8043_(RegistryAccess registries) { return f_43730_; }
    @Override public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.add(f_43729_);
        return list;
    }
    public float m_43750_() { return f_43731_; }

    interface Factory<T extends AbstractCookingRecipe> {
        T create(ResourceLocation id, String group, Ingredient ingredient, ItemStack result, float experience, int time);
    }

    /** Reads the game's cooking recipe json: ingredient, result (id or {"item","count","nbt"}), experience, cookingtime. */
    static <T extends AbstractCookingRecipe> T fromJson(ResourceLocation id, JsonObject json, int defaultTime, Factory<T> factory) {
        String group = json.has("group") ? json.get("group").getAsString() : "";
        Ingredient ingredient = Ingredient.m_43917_(json.get("ingredient"));
        JsonElement r = json.get("result");
        if (r == null) throw new JsonParseException("Missing result");
        ItemStack result;
        if (r.isJsonObject()) {
            JsonObject o = r.getAsJsonObject();
            result = new ItemStack(item(o.get("item").getAsString()), o.has("count") ? o.get("count").getAsInt() : 1);
            if (o.has("nbt")) {
                try {
                    JsonElement nbt = o.get("nbt");
                    CompoundTag tag = TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString());
                    result.m_41751_(tag);
                } catch (Exception e) {
                    throw new JsonParseException("Invalid result nbt: " + e.getMessage());
                }
            }
        } else {
            result = new ItemStack(item(r.getAsString()), 1);
        }
        float xp = json.has("experience") ? json.get("experience").getAsFloat() : 0.0F;
        int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : defaultTime;
        return factory.create(id, group, ingredient, result, xp, time);
    }

    private static net.minecraft.world.item.Item item(String id) {
        ResourceLocation location = new ResourceLocation(id);
        if (!BuiltInRegistries.f_257033_.m_7804_(location)) throw new IllegalStateException("Item: " + id + " does not exist");
        return BuiltInRegistries.f_257033_.m_7745_(location);
    }
}
