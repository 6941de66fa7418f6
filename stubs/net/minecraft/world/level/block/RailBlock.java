// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.RailBlock): a rail with one of ten shapes.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;

public class RailBlock extends Block {
    public static final EnumProperty<RailShape> f_55392_ = EnumProperty.m_61587_("shape", RailShape.class);

    public RailBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Only the shape is declared here, while the game's rail declares a waterlogged property as
     * well.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_55392_); }

    /** Turns the rail's ends (or the ascending side) with the rotation. */
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        RailShape shape = state.m_61143_(f_55392_);
        return state.m_61124_(f_55392_, switch (shape) {
            case NORTH_SOUTH, EAST_WEST -> rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                    ? (shape == RailShape.NORTH_SOUTH ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH) : shape;
            case ASCENDING_EAST -> ascending(rotation.m_55954_(Direction.EAST));
            case ASCENDING_WEST -> ascending(rotation.m_55954_(Direction.WEST));
            case ASCENDING_NORTH -> ascending(rotation.m_55954_(Direction.NORTH));
            case ASCENDING_SOUTH -> ascending(rotation.m_55954_(Direction.SOUTH));
            case SOUTH_EAST -> corner(rotation.m_55954_(Direction.SOUTH), rotation.m_55954_(Direction.EAST));
            case SOUTH_WEST -> corner(rotation.m_55954_(Direction.SOUTH), rotation.m_55954_(Direction.WEST));
            case NORTH_WEST -> corner(rotation.m_55954_(Direction.NORTH), rotation.m_55954_(Direction.WEST));
            case NORTH_EAST -> corner(rotation.m_55954_(Direction.NORTH), rotation.m_55954_(Direction.EAST));
        });
    }

    private static RailShape ascending(Direction d) {
        return switch (d) {
            case EAST -> RailShape.ASCENDING_EAST; case WEST -> RailShape.ASCENDING_WEST;
            case NORTH -> RailShape.ASCENDING_NORTH; default -> RailShape.ASCENDING_SOUTH;
        };
    }

    private static RailShape corner(Direction a, Direction b) {
        boolean north = a == Direction.NORTH || b == Direction.NORTH;
        boolean east = a == Direction.EAST || b == Direction.EAST;
        return north ? (east ? RailShape.NORTH_EAST : RailShape.NORTH_WEST) : (east ? RailShape.SOUTH_EAST : RailShape.SOUTH_WEST);
    }
}
