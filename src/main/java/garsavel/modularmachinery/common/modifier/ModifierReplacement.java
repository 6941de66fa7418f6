package garsavel.modularmachinery.common.modifier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.machine.BlockStateShim;
import garsavel.modularmachinery.common.machine.PatternCoordinates;
import garsavel.modularmachinery.common.machine.StructureMatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A single-position structure-modifier rule: a block at a controller-relative position that, when
 * present, makes the attached {@link RecipeModifier}s apply.
 */
public final class ModifierReplacement {

    private final String blockId;
    private final int x, y, z;
    private final String description;
    private final List<RecipeModifier> modifiers;

    private ModifierReplacement(String blockId, int x, int y, int z, String description, List<RecipeModifier> modifiers) {
        this.blockId = blockId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.description = description;
        // Unmodifiable copy. Every element must be non-null, which deserialize ensures by only
        // adding rules that parsed.
        this.modifiers = List.copyOf(modifiers);
    }

    /**
     * Parses one {@code modifiers.json} entry; returns {@code null} for anything malformed. The first
     * rule lives in {@code modifier}, any further rules in the optional {@code modifiers} array.
     */
    public static ModifierReplacement deserialize(JsonObject entry) {
        // The block id is read from the "elements" key. A missing or JSON-null value rejects the
        // whole entry.
        JsonElement blockElement = entry.get("elements");
        if (blockElement == null || blockElement.isJsonNull()) return null;
        JsonElement first = entry.get("modifier");
        // The entry needs at least one valid rule in "modifier". Extra rules alone are not enough.
        if (first == null || !first.isJsonObject()) return null;
        RecipeModifier firstRule = RecipeModifier.deserialize(first.getAsJsonObject());
        if (firstRule == null) return null;
        List<RecipeModifier> rules = new ArrayList<>();
        rules.add(firstRule);
        // "modifiers" is optional and ignored unless it is an array. Invalid extra rules are
        // dropped one by one, and the entry survives on its first rule.
        if (entry.has("modifiers") && entry.get("modifiers").isJsonArray()) {
            for (JsonElement extra : entry.getAsJsonArray("modifiers")) {
                if (!extra.isJsonObject()) continue; // skip non-object rules
                RecipeModifier rule = RecipeModifier.deserialize(extra.getAsJsonObject());
                if (rule != null) rules.add(rule);
            }
        }
        JsonElement descElement = entry.get("description");
        // The description stays null when absent, so callers must accept a null description.
        String desc = (descElement == null || descElement.isJsonNull()) ? null : descElement.getAsString();
        return new ModifierReplacement(blockElement.getAsString(),
                PatternCoordinates.scalar(entry, "x"), PatternCoordinates.scalar(entry, "y"),
                PatternCoordinates.scalar(entry, "z"), desc, rules);
    }

    /**
     * Parses one {@code modifiers.json} entry into one replacement per position expanded by
     * {@link PatternCoordinates#expand}; the origin position is skipped.
     */
    public static List<ModifierReplacement> deserializeAll(JsonObject entry) {
        List<ModifierReplacement> result = new ArrayList<>();
        // Working on a copy leaves the caller's entry untouched. The copy is reused: each pass
        // overwrites x, y and z before parsing, and each parse builds a fresh object.
        JsonObject single = entry.deepCopy();
        for (BlockPos pos : PatternCoordinates.expand(entry)) {
            // Skipping the origin means no replacement is produced for offset 0,0,0.
            if (pos.equals(BlockPos.f_121853_)) continue;
            single.addProperty("x", pos.m_123341_());
            single.addProperty("y", pos.m_123342_());
            single.addProperty("z", pos.m_123343_());
            ModifierReplacement one = deserialize(single);
            // Positions whose parse fails are dropped, so the result may be empty.
            if (one != null) result.add(one);
        }
        return result;
    }

    public String getBlockId() { return blockId; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public String getDescription() { return description; }
    public List<RecipeModifier> getModifiers() { return modifiers; }

    /**
     * @return {@code true} when the position is loaded and the block there matches the configured
     *         block (the exact rotated state for {@code @} ids, otherwise the same block).
     */
    public boolean matches(ServerLevel level, BlockPos controllerPos, Direction facing) {
        if (level == null || controllerPos == null) return false;
        BlockState expected = BlockStateShim.resolve(blockId);
        // An id that does not resolve never matches.
        if (expected == null) return false;
        BlockPos worldPos = StructureMatcher.toWorldOffset(controllerPos, facing, x, y, z);
        if (!level.m_46749_(worldPos)) return false;
        BlockState actual = level.m_8055_(worldPos);
        // Ids containing '@' compare the full state, rotated to the controller's facing. Other ids
        // compare only the block, so differing properties still match.
        if (blockId.indexOf('@') >= 0) {
            return actual.equals(StructureMatcher.rotateState(expected, facing));
        }
        return actual.m_60734_() == expected.m_60734_();
    }
}
