// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.StairBlock): stairs with facing, half and waterlogging.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<Half> f_56842_ = EnumProperty.m_61587_("half", Half.class);
    public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_;

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_56841_, net.minecraft.core.Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM).m_61124_(f_56844_, false));
    }

    /**
     * The game's stairs also declare a shape property (straight, inner or outer corner), which
     * this stub leaves out, so rotating and mirroring here turn only the facing.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_56841_, f_56842_, f_56844_); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_))); }
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return state.m_61124_(f_56841_, mirror.m_54848_(state.m_61143_(f_56841_))); }
    /** Waterlogged stairs hold still water. */
    @Override public net.minecraft.world.level.material.FluidState m_5888_(BlockState state) {
        return state.m_61143_(f_56844_) ? net.minecraft.world.level.material.Fluids.f_76193_.m_76145_() : super.m_5888_(state);
    }
}
