// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.WallBannerBlock): a banner hung on a wall, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike Minecraft's wall banner, this stub never faces away from the clicked wall on placement,
 * and mirroring leaves its state unchanged.
 */
public class WallBannerBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_57916_ = HorizontalDirectionalBlock.f_54117_;
    private final DyeColor color;

    public WallBannerBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_57916_); }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BannerBlockEntity(pos, state, color); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_57916_, rotation.m_55954_(state.m_61143_(f_57916_))); }
}
