// Part of the Minecraft 1.20.1 stand-in (block drops): reads a block's loot table from the server's data and rolls it.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Rolls data/&lt;ns&gt;/loot_tables/blocks/&lt;path&gt;.json: each pool rolls its entries ("minecraft:item"
 * entries, weighted); the functions set_count, set_nbt, copy_nbt (from the block entity's saved data) and
 * copy_state (the named state properties into the stack's BlockStateTag) apply; conditions other than these
 * data-free ones are taken as met.
 */
final class BlockLoot {
    private BlockLoot() {}

    /** The drops, or null when the server's data has no loot table for the block. */
    static List<ItemStack> drops(BlockState state, ServerLevel level, BlockEntity blockEntity) {
        if (level.m_7654_() == null) return null;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        Optional<Resource> resource = level.m_7654_().m_177941_().m_213713_(new ResourceLocation(id.m_135827_(), "loot_tables/blocks/" + id.m_135815_() + ".json"));
        if (resource.isEmpty()) return null;
        JsonObject table;
        try (Reader reader = resource.get().m_215508_()) {
            table = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Bad loot table for " + id, e);
        }
        List<ItemStack> drops = new ArrayList<>();
        RandomSource random = level.m_213780_();
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            int rolls = number(pool.get("rolls"), random, 1);
            List<JsonObject> entries = new ArrayList<>();
            int totalWeight = 0;
            for (JsonElement e : array(pool, "entries")) {
                JsonObject entry = e.getAsJsonObject();
                // Entries of any other type are skipped and add no weight. The game also handles
                // empty, alternatives, tag, group and sequence entries. An empty entry's weight
                // can make a game pool drop nothing, and alternatives pick, for example, a
                // silk-touch drop. Here an item entry is always chosen whenever the pool has any
                // item entries.
                if (!"minecraft:item".equals(type(entry, "type"))) continue;
                entries.add(entry);
                totalWeight += entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            }
            for (int roll = 0; roll < rolls && totalWeight > 0; roll++) {
                int pick = random.m_188503_(totalWeight);
                for (JsonObject entry : entries) {
                    pick -= entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    if (pick >= 0) continue;
                    Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                    ItemStack stack = new ItemStack(item);
                    for (JsonElement f : array(pool, "functions")) apply(f.getAsJsonObject(), stack, state, blockEntity, random);
                    for (JsonElement f : array(entry, "functions")) apply(f.getAsJsonObject(), stack, state, blockEntity, random);
                    if (!stack.m_41619_()) drops.add(stack);
                    break;
                }
            }
        }
        for (JsonElement f : array(table, "functions")) drops.forEach(stack -> apply(f.getAsJsonObject(), stack, state, blockEntity, random));
        return drops;
    }

    private static void apply(JsonObject function, ItemStack stack, BlockState state, BlockEntity blockEntity, RandomSource random) {
        switch (type(function, "function")) {
            // The "add" flag is ignored here, so the count is always replaced. In the game, add
            // true adds the rolled count to the stack's current count.
            case "minecraft:set_count" -> stack.m_41764_(number(function.get("count"), random, 1));
            case "minecraft:set_nbt" -> {
                try {
                    stack.m_41784_().m_128391_(TagParser.m_129359_(function.get("tag").getAsString()));
                } catch (Exception e) {
                    throw new IllegalStateException("Bad set_nbt tag " + function.get("tag"), e);
                }
            }
            case "minecraft:copy_nbt" -> {
                if (blockEntity == null) return;
                CompoundTag source = blockEntity.m_187481_();
                for (JsonElement o : array(function, "ops")) {
                    JsonObject op = o.getAsJsonObject();
                    Tag value = get(source, op.get("source").getAsString());
                    if (value != null) put(stack.m_41784_(), op.get("target").getAsString(), value.m_6426_(), op.has("op") ? op.get("op").getAsString() : "replace");
                }
            }
            case "minecraft:copy_state" -> {
                for (JsonElement name : array(function, "properties")) {
                    Property<?> property = state.m_60734_().m_49965_().m_61081_(name.getAsString());
                    if (property != null) stack.m_41698_("BlockStateTag").m_128359_(property.m_61708_(), valueName(state, property));
                }
            }
            default -> {}
        }
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.m_6940_(state.m_61143_(property)); }

    private static Tag get(CompoundTag tag, String path) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!tag.m_128425_(parts[i], 10)) return null;
            tag = tag.m_128469_(parts[i]);
        }
        return tag.m_128423_(parts[parts.length - 1]);
    }

    private static void put(CompoundTag tag, String path, Tag value, String op) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!tag.m_128425_(parts[i], 10)) tag.m_128365_(parts[i], new CompoundTag());
            tag = tag.m_128469_(parts[i]);
        }
        String key = parts[parts.length - 1];
        // Any op other than merge replaces the target here, so "append" overwrites. In the game,
        // append adds the source elements to an existing list.
        if ("merge".equals(op) && value instanceof CompoundTag c && tag.m_128425_(key, 10)) tag.m_128469_(key).m_128391_(c);
        else tag.m_128365_(key, value);
    }

    private static int number(JsonElement value, RandomSource random, int fallback) {
        if (value == null) return fallback;
        if (value.isJsonPrimitive()) return (int) value.getAsFloat();
        JsonObject range = value.getAsJsonObject();
        // A binomial provider (n and p) has neither min/max nor value, so it yields the fallback
        // here, unlike the game, which samples it.
        if (range.has("min") && range.has("max")) {
            int min = (int) range.get("min").getAsFloat(), max = (int) range.get("max").getAsFloat();
            return min + random.m_188503_(Math.max(1, max - min + 1));
        }
        return range.has("value") ? (int) range.get("value").getAsFloat() : fallback;
    }

    private static String type(JsonObject object, String key) {
        String value = object.has(key) ? object.get(key).getAsString() : "";
        return value.contains(":") ? value : "minecraft:" + value;
    }

    private static JsonArray array(JsonObject object, String key) { return object.has(key) ? object.getAsJsonArray(key) : new JsonArray(); }
}
