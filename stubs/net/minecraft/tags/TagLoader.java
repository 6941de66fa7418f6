// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.TagLoader): reads data/<ns>/tags/<registry dir>/**.json
// from every pack ("values" of ids, "#tag" references and {"id","required"} entries; "replace") and binds
// the result to the registries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    private TagLoader() {}

    /** The data folder of a registry's tags (tags/blocks, tags/items, tags/fluids, ... as in the game). */
    private static String directory(ResourceLocation registry) {
        String path = registry.m_135815_();
        return "tags/" + switch (path) {
            case "block", "item", "fluid", "entity_type", "game_event" -> path + "s";
            default -> path;
        };
    }

    /** Loads the tags of every built-in registry from the resource manager and binds them. */
    public static void loadAll(ResourceManager manager) {
        // Only the built-in registries get tags here, whereas the game also loads tags for its
        // data pack registries, such as worldgen/biome.
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES.values()) load(manager, registry);
    }

    private record Entry(ResourceLocation id, boolean tag, boolean required) {}

    private static <T> void load(ResourceManager manager, Registry<T> registry) {
        String dir = directory(registry.m_123023_().m_135782_());
        Map<ResourceLocation, List<Entry>> raw = new LinkedHashMap<>();
        manager.m_214160_(dir, id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String path = file.m_135815_();
            ResourceLocation tagId = new ResourceLocation(file.m_135827_(), path.substring(dir.length() + 1, path.length() - 5));
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) entries.add(entry(value));
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tagId, file, resource.m_215506_(), e);
                }
            }
            raw.put(tagId, entries);
        });
        Map<ResourceLocation, List<T>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) resolve(id, raw, registry, resolved, new HashSet<>());
        Map<TagKey<T>, List<T>> bound = new LinkedHashMap<>();
        resolved.forEach((id, members) -> { if (members != null) bound.put(TagKey.m_203882_(registry.m_123023_(), id), members); });
        registry.bindTags(bound);
    }

    private static Entry entry(JsonElement value) {
        String text;
        boolean required = true;
        if (value.isJsonObject()) {
            text = value.getAsJsonObject().get("id").getAsString();
            if (value.getAsJsonObject().has("required")) required = value.getAsJsonObject().get("required").getAsBoolean();
        } else {
            text = value.getAsString();
        }
        boolean tag = text.startsWith("#");
        return new Entry(new ResourceLocation(tag ? text.substring(1) : text), tag, required);
    }

    /** The members of a tag (null when a required entry is missing; such a tag is left out). */
    private static <T> List<T> resolve(ResourceLocation id, Map<ResourceLocation, List<Entry>> raw, Registry<T> registry,
                                       Map<ResourceLocation, List<T>> done, Set<ResourceLocation> visiting) {
        if (done.containsKey(id)) return done.get(id);
        if (!raw.containsKey(id) || !visiting.add(id)) return null;
        Set<T> members = new LinkedHashSet<>();
        List<ResourceLocation> missing = new ArrayList<>();
        for (Entry e : raw.get(id)) {
            if (e.tag()) {
                List<T> inner = resolve(e.id(), raw, registry, done, visiting);
                if (inner != null) members.addAll(inner);
                else if (e.required()) missing.add(e.id());
            } else if (registry.m_7804_(e.id())) {
                members.add(registry.m_7745_(e.id()));
            } else if (e.required()) {
                missing.add(e.id());
            }
        }
        visiting.remove(id);
        List<T> result = missing.isEmpty() ? List.copyOf(members) : null;
        if (result == null) LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
        done.put(id, result);
        return result;
    }
}
