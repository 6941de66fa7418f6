// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.ChestBlock): a chest, single or one half of a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * This stub has no placement override, so a placed chest is always a single chest facing north.
 * The game faces it away from the placer and can join it with an adjacent chest into a double
 * chest.
 */
public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);
    public static final BooleanProperty f_51480_ = BlockStateProperties.f_61362_;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_51478_, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE).m_61124_(f_51480_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_51478_, f_51479_, f_51480_); }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_51478_, rotation.m_55954_(state.m_61143_(f_51478_))); }

    /** The side the other half is on: clockwise of the facing for a left half, anticlockwise for a right half. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    public static DoubleBlockCombiner.BlockType m_51582_(BlockState state) {
        ChestType type = state.m_61143_(f_51479_);
        return type == ChestType.SINGLE ? DoubleBlockCombiner.BlockType.SINGLE : type == ChestType.RIGHT ? DoubleBlockCombiner.BlockType.FIRST : DoubleBlockCombiner.BlockType.SECOND;
    }

    /** This chest's entity alone, or paired with the matching other half (first = the right half). */
    public DoubleBlockCombiner.NeighborCombineResult<? extends ChestBlockEntity> m_5641_(BlockState state, BlockGetter level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is never read here. In the game, when it is false, a chest with a solid
        // block or a sitting cat above it combines to nothing.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity self)) return DoubleBlockCombiner.none();
        DoubleBlockCombiner.BlockType type = m_51582_(state);
        if (type == DoubleBlockCombiner.BlockType.SINGLE) return DoubleBlockCombiner.single(self);
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (other.m_60713_(this) && m_51582_(other) != type && other.m_61143_(f_51478_) == state.m_61143_(f_51478_)
                && level.m_7702_(otherPos) instanceof ChestBlockEntity neighbour) {
            return type == DoubleBlockCombiner.BlockType.FIRST ? DoubleBlockCombiner.pair(self, neighbour) : DoubleBlockCombiner.pair(neighbour, self);
        }
        return DoubleBlockCombiner.single(self);
    }
}
