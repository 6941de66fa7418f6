// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.SlabBlock): a half block (bottom, top or double), waterloggable.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's slab, this stub never merges a second slab into a double one or waterlogs
 * from the fluid at placement: every placed slab starts as a dry bottom half.
 */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.m_61587_("type", SlabType.class);
    public static final BooleanProperty f_56354_ = BlockStateProperties.f_61362_;

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_56353_, SlabType.BOTTOM).m_61124_(f_56354_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_56353_, f_56354_); }
    /** Waterlogged slabs hold still water. */
    @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState state) {
        return state.m_61143_(f_56354_) ? net.minecraft.world.level.material.Fluids.f_76193_.m_76145_() : super.m_5888_(state);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_56353_)) {
            case BOTTOM -> Shapes.m_83048_(0, 0, 0, 1, 0.5, 1);
            case TOP -> Shapes.m_83048_(0, 0.5, 0, 1, 1, 1);
            case DOUBLE -> Shapes.m_83144_();
        };
    }
}
