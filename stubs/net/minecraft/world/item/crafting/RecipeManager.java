// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.RecipeManager): the recipes of the loaded data
// (data/<ns>/recipes/**.json). The cooking types are read; other recipe types have no reader here and are left out.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private static final Map<String, Reader> READERS = Map.of(
            "minecraft:smelting", (id, json) -> AbstractCookingRecipe.fromJson(id, json, 200, SmeltingRecipe::new),
            "minecraft:blasting", (id, json) -> AbstractCookingRecipe.fromJson(id, json, 100, BlastingRecipe::new),
            "minecraft:smoking", (id, json) -> AbstractCookingRecipe.fromJson(id, json, 100, SmokingRecipe::new),
            "minecraft:campfire_cooking", (id, json) -> AbstractCookingRecipe.fromJson(id, json, 100, CampfireCookingRecipe::new));
    private Map<ResourceLocation, Recipe<?>> byName = Map.of();

    private interface Reader { Recipe<?> read(ResourceLocation id, JsonObject json); }

    @Override public void m_6213_(ResourceManager manager) {
        Map<ResourceLocation, Recipe<?>> loaded = new LinkedHashMap<>();
        // Every .json file is read here; under Forge the game skips files whose names start with
        // an underscore and recipes whose conditions fail.
        manager.m_214159_("recipes", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("recipes/".length(), path.length() - 5));
            try (java.io.Reader reader = resource.m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Reader recipeReader = READERS.get(new ResourceLocation(json.get("type").getAsString()).toString());
                if (recipeReader != null) loaded.put(id, recipeReader.read(id, json));
            } catch (Exception e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        });
        byName = loaded;
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : byName.values()) if (r.m_6671_() == type) out.add((T) r);
        return out;
    }
}
