// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.block.BlockRenderDispatcher): no block models are
// baked, so every state has the empty model and rendering draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = (state, side, random, data, type) -> List.of();

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        return EMPTY;
    }

    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    /** renderSingleBlock with model data and render type (Forge) */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType type) {
    }

    /** renderLiquid */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state, FluidState fluid) {
    }
}
