// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.RotatedPillarBlock): a pillar along one axis (logs).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Unlike Minecraft's pillar, which takes its axis from the clicked face, this stub places every
 * pillar along the default Y axis.
 */
public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> f_55923_ = EnumProperty.m_61587_("axis", Direction.Axis.class);

    public RotatedPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_55923_, Direction.Axis.Y));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55923_); }

    /** Quarter turns swap the X and Z axes. */
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction.Axis axis = state.m_61143_(f_55923_);
        if ((rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) && axis != Direction.Axis.Y)
            return state.m_61124_(f_55923_, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        return state;
    }
}
