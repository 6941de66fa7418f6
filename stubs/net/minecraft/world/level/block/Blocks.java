// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): the vanilla blocks the mod names, registered under their real ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(props()) {
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }
    });
    public static final Block f_50069_ = plain("stone");
    public static final Block f_50493_ = plain("dirt");
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, props()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, props()));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(props()));
    /**
     * The game's piston is a separate piston block that also has an extended state and pushes when
     * powered. This one has only a facing.
     */
    public static final Block f_50039_ = register("piston", new Block(props()) {
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(BlockStateProperties.f_61372_); }
        @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
            return state.m_61124_(BlockStateProperties.f_61372_, rotation.m_55954_(state.m_61143_(BlockStateProperties.f_61372_)));
        }
    });
    public static final Block f_50058_ = plain("glass");
    public static final Block f_50074_ = plain("gold_block");
    public static final Block f_50075_ = plain("iron_block");
    public static final Block f_50087_ = register("chest", new ChestBlock(props()));
    public static final Block f_50090_ = plain("diamond_block");
    public static final Block f_50156_ = register("rail", new RailBlock(props()));
    public static final Block f_50183_ = register("iron_bars", new IronBarsBlock(props()));
    public static final Block f_50268_ = plain("emerald_block");
    public static final Block f_50284_ = register("quartz_stairs", new StairBlock(props()));
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(props()));
    public static final Block f_50404_ = register("stone_slab", new SlabBlock(props()));
    public static final Block f_50414_ = register("white_banner", new BannerBlock(DyeColor.WHITE, props()));
    public static final Block f_50430_ = register("white_wall_banner", new WallBannerBlock(DyeColor.WHITE, props()));

    static {
        // Each of these is a Block with no state properties here. A door's half and hinge, a
        // fence's connections, leaves' distance and grass's snowy state, which the game's versions
        // carry, do not exist.
        for (String id : new String[] {"granite", "polished_granite", "diorite", "polished_diorite", "andesite", "polished_andesite",
                "grass_block", "cobblestone", "oak_planks", "birch_planks", "oak_leaves", "dark_oak_leaves", "oak_sapling",
                "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks", "sandstone", "chiseled_sandstone",
                "cut_sandstone", "quartz_block", "chiseled_quartz_block", "smooth_quartz", "poppy", "dandelion", "blue_orchid", "allium",
                "azure_bluet", "red_tulip", "oxeye_daisy", "oak_fence", "oak_fence_gate", "oak_door", "oak_trapdoor", "cobweb", "snow",
                "dead_bush", "lily_pad", "nether_bricks", "red_nether_bricks", "terracotta", "white_terracotta", "white_stained_glass",
                "white_wool", "white_carpet", "white_concrete", "white_concrete_powder", "magma_block", "bricks", "note_block",
                "iron_ore", "ice"}) {
            plain(id);
        }
        register("birch_log", new RotatedPillarBlock(props()));
        register("dark_oak_log", new RotatedPillarBlock(props()));
        register("quartz_pillar", new RotatedPillarBlock(props()));
        register("oak_stairs", new StairBlock(props()));
        register("stone_stairs", new StairBlock(props()));
        register("stone_brick_stairs", new StairBlock(props()));
        register("smooth_stone_slab", new SlabBlock(props()));
        register("white_stained_glass_pane", new IronBarsBlock(props()));
        register("furnace", new FurnaceBlock(props()));
        register("light_gray_glazed_terracotta", facing());
        register("anvil", facing());
        // The game's comparator also has mode and powered properties, which this facing-only block
        // lacks.
        register("comparator", facing());
    }

    /**
     * Every block here shares these default properties, so settings such as hardness and sound
     * differ from the game's.
     */
    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.m_284310_(); }

    private static Block plain(String id) { return register(id, new Block(props())); }

    private static Block facing() { return new HorizontalDirectionalBlock(props()) {
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_); }
    }; }

    private static Block register(String id, Block block) { return Registry.m_122961_(BuiltInRegistries.f_256975_, id, block); }
}
