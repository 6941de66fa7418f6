/*
 * Turns legacy block strings of the form "id" or "id@meta" into block states for the current
 * registry, using three static tables filled once in the static initializer. resolve splits off
 * the metadata and first tries a metadata-to-block replacement. It then finds the block through
 * lookup, which tries the registry before the alias table, and finally applies a
 * metadata-to-property mapper if one exists. Every table key is built from the id, "@" and the
 * parsed integer, so "x@01" and "x@1" reach the same entry.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.block.CasingType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Compatibility table for legacy block ids and metadata values.
 */
public final class BlockStateShim {

    /**
     * Maps an old id to a replacement id. lookup consults it only when the id itself gives no
     * usable registry entry, so a registered id always wins over its alias.
     */
    private static final Map<String, ResourceLocation> ALIASES = new HashMap<>();
    /**
     * Maps "id@meta" to a function that derives a state from the resolved block, for meta values
     * that pick a property value rather than a different block.
     */
    private static final Map<String, Function<Block, BlockState>> METADATA = new HashMap<>();
    /**
     * Maps "id@meta" to a different block id. resolve checks this before any registry lookup, so
     * the old id need not be registered at all. The field is assigned inside the static block, so
     * that assignment must come before the first metadataToBlock call there.
     */
    private static final Map<String, ResourceLocation> METADATA_TO_BLOCK;

    static {
        // The field initializers of ALIASES and METADATA run before this static block, which is
        // why these calls can already write to them.
        aliases("minecraft:stonebrick", "minecraft:stone_bricks");
        aliases("minecraft:stone_stairs", "minecraft:stone_brick_stairs");
        aliases("minecraft:red_flower", "minecraft:poppy");
        aliases("minecraft:yellow_flower", "minecraft:dandelion");
        aliases("minecraft:grass", "minecraft:grass_block");
        aliases("minecraft:lit_furnace", "minecraft:furnace");
        aliases("minecraft:fence", "minecraft:oak_fence");
        aliases("minecraft:fence_gate", "minecraft:oak_fence_gate");
        aliases("minecraft:wooden_door", "minecraft:oak_door");
        aliases("minecraft:trapdoor", "minecraft:oak_trapdoor");
        aliases("minecraft:wooden_slab", "minecraft:oak_slab");
        aliases("minecraft:stone_slab", "minecraft:smooth_stone_slab");
        aliases("minecraft:double_wooden_slab", "minecraft:oak_slab");
        aliases("minecraft:double_stone_slab", "minecraft:smooth_stone_slab");
        aliases("minecraft:planks", "minecraft:oak_planks");
        aliases("minecraft:log", "minecraft:oak_log");
        aliases("minecraft:log2", "minecraft:dark_oak_log");
        aliases("minecraft:leaves", "minecraft:oak_leaves");
        aliases("minecraft:leaves2", "minecraft:dark_oak_leaves");
        aliases("minecraft:sapling", "minecraft:oak_sapling");
        aliases("minecraft:web", "minecraft:cobweb");
        aliases("minecraft:snow_layer", "minecraft:snow");
        aliases("minecraft:deadbush", "minecraft:dead_bush");
        aliases("minecraft:waterlily", "minecraft:lily_pad");
        aliases("minecraft:nether_brick", "minecraft:nether_bricks");
        aliases("minecraft:hardened_clay", "minecraft:terracotta");
        aliases("minecraft:stained_hardened_clay", "minecraft:white_terracotta");
        aliases("minecraft:stained_glass", "minecraft:white_stained_glass");
        aliases("minecraft:stained_glass_pane", "minecraft:white_stained_glass_pane");
        aliases("minecraft:wool", "minecraft:white_wool");
        aliases("minecraft:carpet", "minecraft:white_carpet");
        aliases("minecraft:concrete", "minecraft:white_concrete");
        aliases("minecraft:concrete_powder", "minecraft:white_concrete_powder");
        aliases("minecraft:red_nether_brick", "minecraft:red_nether_bricks");
        aliases("minecraft:silver_glazed_terracotta", "minecraft:light_gray_glazed_terracotta");
        aliases("minecraft:magma", "minecraft:magma_block");
        aliases("minecraft:brick_block", "minecraft:bricks");
        aliases("minecraft:noteblock", "minecraft:note_block");
        aliases("minecraft:anvil", "minecraft:anvil");

        // Casing metadata is the enum ordinal, so "modularmachinery:blockcasing@2" selects the
        // third CasingType constant. Reordering the constants changes what stored meta values
        // mean.
        for (CasingType type : CasingType.values()) {
            metadata("modularmachinery:blockcasing", type.ordinal(),
                    block -> setProperty(block.m_49966_(), "casing", type));
        }
        // Quartz stairs meta 0 and 1 set the facing property to east and west. Any other nonzero
        // meta for this id resolves to null.
        metadata("minecraft:quartz_stairs", 0,
                block -> setProperty(block.m_49966_(), "facing", Direction.EAST));
        metadata("minecraft:quartz_stairs", 1,
                block -> setProperty(block.m_49966_(), "facing", Direction.WEST));

        // Only nonzero meta values are listed. Meta 0 of these ids falls through to lookup and the
        // block's m_49966_ state.
        METADATA_TO_BLOCK = new HashMap<>();
        metadataToBlock("minecraft:stone", 1, "minecraft:granite");
        metadataToBlock("minecraft:stone", 2, "minecraft:polished_granite");
        metadataToBlock("minecraft:stone", 3, "minecraft:diorite");
        metadataToBlock("minecraft:stone", 4, "minecraft:polished_diorite");
        metadataToBlock("minecraft:stone", 5, "minecraft:andesite");
        metadataToBlock("minecraft:stone", 6, "minecraft:polished_andesite");
        metadataToBlock("minecraft:stonebrick", 1, "minecraft:mossy_stone_bricks");
        metadataToBlock("minecraft:stonebrick", 2, "minecraft:cracked_stone_bricks");
        metadataToBlock("minecraft:stonebrick", 3, "minecraft:chiseled_stone_bricks");
        metadataToBlock("minecraft:sandstone", 1, "minecraft:chiseled_sandstone");
        metadataToBlock("minecraft:sandstone", 2, "minecraft:cut_sandstone");
        metadataToBlock("minecraft:quartz_block", 1, "minecraft:chiseled_quartz_block");
        metadataToBlock("minecraft:quartz_block", 2, "minecraft:quartz_pillar");
        metadataToBlock("minecraft:quartz_block", 3, "minecraft:smooth_quartz");
    }

    private BlockStateShim() {
    }

    /**
     * Resolves a block element, optionally suffixed with "@meta". Returns null when the
     * element cannot be resolved.
     */
    public static BlockState resolve(String element) {
        if (element == null || element.isEmpty()) {
            return null;
        }
        // Without '@' the whole element is the id and hadMeta stays false, so "minecraft:stone"
        // and "minecraft:stone@0" give the same state.
        String id = element;
        int meta = 0;
        boolean hadMeta = false;
        // Only the first '@' splits. In "a@1@2" the text "1@2" fails to parse and yields null, and
        // so does an empty suffix as in "a@".
        int at = element.indexOf('@');
        if (at >= 0) {
            id = element.substring(0, at);
            hadMeta = true;
            try {
                // Surrounding spaces are trimmed, so "minecraft:stone@ 3 " parses as 3. A negative
                // value parses but matches no entry.
                meta = Integer.parseInt(element.substring(at + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (hadMeta) {
            // For example, "minecraft:stone@1" finds granite here and returns its m_49966_ state
            // without ever looking up "minecraft:stone".
            ResourceLocation target = METADATA_TO_BLOCK.get(id + "@" + meta);
            if (target != null) {
                Block block = ForgeRegistries.BLOCKS.getValue(target);
                // A replacement that is missing or equals f_50016_ gives null instead of falling
                // back to the original id.
                return block == null || block == Blocks.f_50016_ ? null : block.m_49966_();
            }
        }
        Block block = lookup(id);
        if (block == null) {
            return null;
        }
        if (hadMeta) {
            // Property mappers run on the block that lookup found, so an aliased id can also carry
            // meta.
            Function<Block, BlockState> mapper = METADATA.get(id + "@" + meta);
            if (mapper != null) {
                return mapper.apply(block);
            }
            // Meta without an entry is accepted only when it is 0, so "minecraft:stone@7" resolves
            // to null.
            return meta == 0 ? block.m_49966_() : null;
        }
        return block.m_49966_();
    }

    private static Block lookup(String id) {
        // An id that m_135820_ turns into null yields null before the alias table is tried.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return null;
        }
        Block block = ForgeRegistries.BLOCKS.getValue(key);
        // The f_50016_ block counts as not found, so an id the registry answers with it still gets
        // a chance through its alias.
        if (block != null && block != Blocks.f_50016_) {
            return block;
        }
        ResourceLocation alias = ALIASES.get(id);
        if (alias != null) {
            block = ForgeRegistries.BLOCKS.getValue(alias);
            if (block != null && block != Blocks.f_50016_) {
                return block;
            }
        }
        return null;
    }

    public static boolean isKnown(String id) {
        return ALIASES.containsKey(id) || ForgeRegistries.BLOCKS.containsKey(ResourceLocation.m_135820_(id));
    }

    private static void aliases(String from, String to) {
        // A later call for the same old id replaces the earlier target.
        ALIASES.put(from, new ResourceLocation(to));
    }

    private static void metadataToBlock(String blockId, int meta, String targetId) {
        METADATA_TO_BLOCK.put(blockId + "@" + meta, new ResourceLocation(targetId));
    }

    private static void metadata(String blockId, int meta, Function<Block, BlockState> mapper) {
        METADATA.put(blockId + "@" + meta, mapper);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state, String name, T value) {
        // The property is found by name on the block's state definition. A block without that
        // property gets its state back unchanged.
        Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
        if (property == null) {
            return state;
        }
        // The cast is unchecked, so callers must pass a value of the property's own value type.
        return state.m_61124_((Property<T>) property, value);
    }

    /**
     * Reports the entry count of each of the three tables, one line per table. Duplicate keys
     * count once.
     */
    public static List<String> describeCoverage() {
        return List.of(
                "aliases: " + ALIASES.size(),
                "metadata->block: " + METADATA_TO_BLOCK.size(),
                "metadata->property: " + METADATA.size());
    }
}
