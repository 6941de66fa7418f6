/*
 * Resolves legacy "modid:name@meta" strings to current item ids through one fixed, immutable
 * table. itemFor performs the lookup and mappedCount reports the table size. Both are static, and
 * no state changes after class loading.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Compatibility shim for the removed item-metadata (damage value) system.
 * Legacy recipes referenced items by "modid:name@meta"; this resolves such a
 * legacy id@meta pair to a single current item id.
 */
public final class ItemMetadataShim {

    /** "modid:name@meta" -> resolved item id. */
    private static final Map<String, String> METADATA_ITEMS = Map.ofEntries(
            Map.entry("minecraft:dye@0", "minecraft:ink_sac"),
            Map.entry("minecraft:dye@1", "minecraft:red_dye"),
            Map.entry("minecraft:dye@2", "minecraft:green_dye"),
            Map.entry("minecraft:dye@3", "minecraft:cocoa_beans"),
            Map.entry("minecraft:dye@4", "minecraft:lapis_lazuli"),
            Map.entry("minecraft:dye@5", "minecraft:purple_dye"),
            Map.entry("minecraft:dye@6", "minecraft:cyan_dye"),
            Map.entry("minecraft:dye@7", "minecraft:light_gray_dye"),
            Map.entry("minecraft:dye@8", "minecraft:gray_dye"),
            Map.entry("minecraft:dye@9", "minecraft:pink_dye"),
            Map.entry("minecraft:dye@10", "minecraft:lime_dye"),
            Map.entry("minecraft:dye@11", "minecraft:yellow_dye"),
            Map.entry("minecraft:dye@12", "minecraft:light_blue_dye"),
            Map.entry("minecraft:dye@13", "minecraft:magenta_dye"),
            Map.entry("minecraft:dye@14", "minecraft:orange_dye"),
            Map.entry("minecraft:dye@15", "minecraft:bone_meal"),
            Map.entry("minecraft:coal@0", "minecraft:coal"),
            Map.entry("minecraft:coal@1", "minecraft:charcoal"),
            Map.entry("minecraft:fish@0", "minecraft:cod"),
            Map.entry("minecraft:fish@1", "minecraft:salmon"),
            Map.entry("minecraft:fish@2", "minecraft:tropical_fish"),
            Map.entry("minecraft:fish@3", "minecraft:pufferfish"),
            Map.entry("minecraft:stone@0", "minecraft:stone"),
            Map.entry("minecraft:stone@1", "minecraft:granite"),
            Map.entry("minecraft:stone@3", "minecraft:diorite"),
            Map.entry("minecraft:stone@5", "minecraft:andesite"),
            Map.entry("minecraft:sandstone@1", "minecraft:chiseled_sandstone"),
            Map.entry("minecraft:sandstone@2", "minecraft:cut_sandstone"),
            Map.entry("minecraft:quartz_block@1", "minecraft:chiseled_quartz_block"),
            Map.entry("minecraft:quartz_block@2", "minecraft:quartz_pillar"),
            Map.entry("minecraft:stonebrick@1", "minecraft:mossy_stone_bricks"),
            Map.entry("minecraft:stonebrick@2", "minecraft:cracked_stone_bricks"),
            Map.entry("minecraft:stonebrick@3", "minecraft:chiseled_stone_bricks"),
            Map.entry("minecraft:red_flower@0", "minecraft:poppy"),
            Map.entry("minecraft:red_flower@1", "minecraft:blue_orchid"),
            Map.entry("minecraft:red_flower@2", "minecraft:allium"),
            Map.entry("minecraft:red_flower@3", "minecraft:azure_bluet"),
            Map.entry("minecraft:red_flower@4", "minecraft:red_tulip"),
            Map.entry("minecraft:red_flower@5", "minecraft:orange_tulip")
    );

    /**
     * Private so the class is never instantiated; all access goes through the static methods.
     */
    private ItemMetadataShim() {
    }

    /**
     * Resolves a legacy "modid:name@meta" element to its item id, or null when
     * the element is unknown to the shim (caller decides the fallback).
     */
    public static ResourceLocation itemFor(String element) {
        // This is an exact, case-sensitive string match: "minecraft:coal@1" finds
        // "minecraft:charcoal". "minecraft:stone@2", a key without the "@meta" suffix, or one with
        // extra spaces finds nothing. A miss returns null before any ResourceLocation is built,
        // leaving the fallback to the caller.
        String resolved = METADATA_ITEMS.get(element);
        // Only a found id is passed to ResourceLocation.m_135820_, and its result is returned
        // unchanged.
        return resolved == null ? null : ResourceLocation.m_135820_(resolved);
    }

    /**
     * Number of resolvable metadata mappings.
     */
    public static int mappedCount() {
        // Counts table entries. Map.ofEntries rejects duplicate keys when the class loads, so each
        // counted entry is a distinct legacy string.
        return METADATA_ITEMS.size();
    }
}
