package garsavel.modularmachinery.common.crafting.requirement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Compatibility shim for the removed ore-dictionary.
 * Legacy recipes referenced items by ore name ("ore:ingotIron"). This maps well-known
 * legacy ore names onto an equivalent item-tag {@link TagKey}, so an "ore:*" requirement
 * can be imported and matched instead of being dropped. Names without a mapping resolve to null.
 */
public final class ItemTagShim {

    /** Legacy ore name -> item-tag id, in "modid:path" form. */
    private static final Map<String, String> ORE_DICT_TO_TAG = Map.ofEntries(
            Map.entry("ore:ingotIron", "forge:ingots/iron"),
            Map.entry("ore:ingotGold", "forge:ingots/gold"),
            // Redstone/Glowstone dictionary names map to the plural "dusts" tags.
            Map.entry("ore:dustRedstone", "forge:dusts/redstone"),
            Map.entry("ore:dustGlowstone", "forge:dusts/glowstone"),
            // Ingots.
            Map.entry("ore:ingotCopper", "forge:ingots/copper"),
            Map.entry("ore:ingotTin", "forge:ingots/tin"),
            Map.entry("ore:ingotBronze", "forge:ingots/bronze"),
            Map.entry("ore:ingotLead", "forge:ingots/lead"),
            Map.entry("ore:ingotSilver", "forge:ingots/silver"),
            Map.entry("ore:ingotNickel", "forge:ingots/nickel"),
            Map.entry("ore:ingotSteel", "forge:ingots/steel"),
            Map.entry("ore:ingotAluminum", "forge:ingots/aluminum"),
            Map.entry("ore:ingotUranium", "forge:ingots/uranium"),
            Map.entry("ore:ingotPlatinum", "forge:ingots/platinum"),
            // Dusts.
            Map.entry("ore:dustIron", "forge:dusts/iron"),
            Map.entry("ore:dustGold", "forge:dusts/gold"),
            Map.entry("ore:dustCopper", "forge:dusts/copper"),
            Map.entry("ore:dustTin", "forge:dusts/tin"),
            Map.entry("ore:dustBronze", "forge:dusts/bronze"),
            Map.entry("ore:dustLead", "forge:dusts/lead"),
            Map.entry("ore:dustSilver", "forge:dusts/silver"),
            Map.entry("ore:dustNickel", "forge:dusts/nickel"),
            Map.entry("ore:dustCoal", "forge:dusts/coal"),
            Map.entry("ore:dustDiamond", "forge:dusts/diamond"),
            Map.entry("ore:dustEmerald", "forge:dusts/emerald"),
            Map.entry("ore:dustQuartz", "forge:dusts/quartz"),
            Map.entry("ore:dustSulfur", "forge:dusts/sulfur"),
            Map.entry("ore:dustSaltpeter", "forge:dusts/saltpeter"),
            // Gemstones.
            Map.entry("ore:gemDiamond", "forge:gems/diamond"),
            Map.entry("ore:gemEmerald", "forge:gems/emerald"),
            Map.entry("ore:gemQuartz", "forge:gems/quartz"),
            Map.entry("ore:gemLapis", "forge:gems/lapis"),
            Map.entry("ore:gemAmethyst", "forge:gems/amethyst"),
            Map.entry("ore:gemPrismarine", "forge:gems/prismarine"),
            // Ores.
            Map.entry("ore:oreIron", "forge:ores/iron"),
            Map.entry("ore:oreGold", "forge:ores/gold"),
            Map.entry("ore:oreCopper", "forge:ores/copper"),
            Map.entry("ore:oreTin", "forge:ores/tin"),
            Map.entry("ore:oreLead", "forge:ores/lead"),
            Map.entry("ore:oreSilver", "forge:ores/silver"),
            Map.entry("ore:oreNickel", "forge:ores/nickel"),
            Map.entry("ore:oreCoal", "forge:ores/coal"),
            Map.entry("ore:oreDiamond", "forge:ores/diamond"),
            Map.entry("ore:oreEmerald", "forge:ores/emerald"),
            Map.entry("ore:oreLapis", "forge:ores/lapis"),
            Map.entry("ore:oreRedstone", "forge:ores/redstone"),
            Map.entry("ore:oreQuartz", "forge:ores/quartz"),
            // Storage blocks (legacy "block*" dictionary entries).
            Map.entry("ore:blockIron", "forge:storage_blocks/iron"),
            Map.entry("ore:blockGold", "forge:storage_blocks/gold"),
            Map.entry("ore:blockCopper", "forge:storage_blocks/copper"),
            Map.entry("ore:blockCoal", "forge:storage_blocks/coal"),
            Map.entry("ore:blockDiamond", "forge:storage_blocks/diamond"),
            Map.entry("ore:blockEmerald", "forge:storage_blocks/emerald"),
            Map.entry("ore:blockLapis", "forge:storage_blocks/lapis"),
            Map.entry("ore:blockRedstone", "forge:storage_blocks/redstone"),
            Map.entry("ore:blockQuartz", "forge:storage_blocks/quartz")
    );

    /**
     * Holds static lookups only; it is never instantiated. The table is built with Map.ofEntries,
     * so a duplicate ore name fails when the class is loaded.
     */
    private ItemTagShim() {
    }

    /**
     * Resolves a legacy ore-dictionary name to an item-tag {@link TagKey}, or null when the
     * name is unknown to the shim.
     */
    public static TagKey<Item> tagFor(String oreDictName) {
        // Keys include the "ore:" prefix, so "ingotIron" on its own resolves to null. Passing
        // isOreDictName therefore does not guarantee a tag.
        String tagId = ORE_DICT_TO_TAG.get(oreDictName);
        if (tagId == null) {
            return null;
        }
        // Every tag id in the table is in the "forge" namespace.
        ResourceLocation id = ResourceLocation.m_135820_(tagId);
        // A null id yields null, matching the unknown-name case.
        return id == null ? null : ItemTags.create(id);
    }

    /**
     * Whether an element looks like a legacy ore-dictionary reference (starts with "ore:").
     */
    public static boolean isOreDictName(String element) {
        // This is a case-sensitive prefix test only. "ore:" alone or "ore:unknownName" count as
        // ore names even though tagFor returns null for them. A null element gives false.
        return element != null && element.startsWith("ore:");
    }

    /**
     * Number of ore names the shim resolves.
     */
    public static int mappedCount() {
        // The table currently holds 56 names: 12 ingots, 16 dusts, 6 gems, 13 ores and 9 storage
        // blocks.
        return ORE_DICT_TO_TAG.size();
    }

}
