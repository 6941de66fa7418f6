// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.FurnaceBlock): the furnace block, facing its front, lit while burning.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike Minecraft's furnace, this stub places every furnace facing north rather than towards the
 * placer, and mirroring leaves its state unchanged.
 */
public class FurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty f_48683_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_48684_ = BooleanProperty.m_61465_("lit");

    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_48683_, net.minecraft.core.Direction.NORTH).m_61124_(f_48684_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_48683_, f_48684_); }
    /** The stand-in has no furnace block entity: the furnace is a facing block only. */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_48683_, rotation.m_55954_(state.m_61143_(f_48683_))); }
}
