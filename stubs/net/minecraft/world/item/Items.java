// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Items): the vanilla items the mod names, registered under their real ids (each vanilla block with an item form gets its BlockItem).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41905_ = block(Blocks.f_50069_);
    public static final Item f_42329_ = block(Blocks.f_50493_);
    public static final Item f_42594_ = block("cobblestone");
    public static final Item f_42647_ = block("oak_planks");
    public static final Item f_42753_ = block("birch_planks");
    public static final Item f_41837_ = block(Blocks.f_49999_);
    public static final Item f_41839_ = block("birch_log");
    public static final Item f_41904_ = block(Blocks.f_50058_);
    public static final Item f_41912_ = block(Blocks.f_50074_);
    public static final Item f_41914_ = block(Blocks.f_50398_);
    public static final Item f_41959_ = block(Blocks.f_50090_);
    public static final Item f_41980_ = block("ice");
    public static final Item f_42008_ = block("oak_stairs");
    public static final Item f_42009_ = block(Blocks.f_50087_);
    public static final Item f_42110_ = block(Blocks.f_50268_);
    public static final Item f_42351_ = block("comparator");
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(2, new Item.Properties().m_41503_(250)));
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(3, new Item.Properties().m_41503_(1561)));
    public static final Item f_42422_ = register("wooden_pickaxe", new PickaxeItem(0, new Item.Properties().m_41503_(59)));
    public static final Item f_42427_ = register("stone_pickaxe", new PickaxeItem(1, new Item.Properties().m_41503_(131)));
    public static final Item f_42398_ = plain("stick");
    public static final Item f_42410_ = plain("apple");
    public static final Item f_42413_ = plain("coal");
    public static final Item f_42414_ = plain("charcoal");
    public static final Item f_42415_ = plain("diamond");
    public static final Item f_42416_ = plain("iron_ingot");
    public static final Item f_42417_ = plain("gold_ingot");
    public static final Item f_42587_ = plain("gold_nugget");
    public static final Item f_42616_ = plain("emerald");
    public static final Item f_42489_ = plain("pink_dye");
    public static final Item f_42446_ = register("bucket", new BucketItem(Fluids.f_76191_, new Item.Properties().m_41487_(16)));
    public static final Item f_42447_ = register("water_bucket", new BucketItem(Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    public static final Item f_42448_ = register("lava_bucket", new BucketItem(Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));

    static {
        for (String id : new String[] {"copper_ingot", "cod", "salmon", "tropical_fish", "pufferfish", "cocoa_beans"}) plain(id);
        for (DyeColor color : DyeColor.values()) if (color != DyeColor.PINK) plain(color.m_41065_() + "_dye");
        // A plain BlockItem, where the game's banner item also places the wall banner on the side
        // of a block.
        register("white_banner", new BlockItem(Blocks.f_50414_, new Item.Properties().m_41487_(16)));
        // Every other minecraft block, except the four excluded in the condition below, gets a
        // plain BlockItem under its own id; in the game many blocks have no item and some items
        // are of other classes.
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!Item.f_41373_.containsKey(block) && BuiltInRegistries.f_256975_.m_7981_(block).m_135827_().equals("minecraft") && block != Blocks.f_50016_ && block != Blocks.f_49990_ && block != Blocks.f_49991_ && block != Blocks.f_50430_) {
                block(block);
            }
        }
    }

    private static Item plain(String id) { return register(id, new Item(new Item.Properties())); }

    private static Item block(String id) { return block(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id))); }

    private static Item block(Block block) { return register(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block, new Item.Properties())); }

    private static Item register(String id, Item item) { return Registry.m_122961_(BuiltInRegistries.f_257033_, id, item); }
}
