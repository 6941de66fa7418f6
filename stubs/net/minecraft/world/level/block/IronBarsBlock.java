// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.IronBarsBlock): bars/panes with a connection flag per horizontal side.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike the game's IronBarsBlock, which extends CrossCollisionBlock and gives bars a shape, water
 * when waterlogged and a mirror that swaps the side flags, this stub extends Block and overrides
 * none of those.
 */
public class IronBarsBlock extends Block {
    public static final BooleanProperty f_52309_ = BlockStateProperties.f_61368_;
    public static final BooleanProperty f_52310_ = BlockStateProperties.f_61369_;
    public static final BooleanProperty f_52311_ = BlockStateProperties.f_61370_;
    public static final BooleanProperty f_52312_ = BlockStateProperties.f_61371_;
    public static final BooleanProperty f_52313_ = BlockStateProperties.f_61362_;

    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false).m_61124_(f_52312_, false).m_61124_(f_52313_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_, f_52313_); }

    /** The connection flags move round with the rotation (north to east on a clockwise quarter). */
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        BooleanProperty[] ring = {f_52309_, f_52310_, f_52311_, f_52312_};
        int shift = rotation.ordinal();
        BlockState result = state;
        for (int i = 0; i < 4; i++) result = result.m_61124_(ring[(i + shift) % 4], state.m_61143_(ring[i]));
        return result;
    }
}
