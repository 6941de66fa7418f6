// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.blockentity.BlockEntityRenderer).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * This stub lacks the default shouldRender and getViewDistance of Minecraft's interface.
 */
public interface BlockEntityRenderer<T extends BlockEntity> {
    /** render */
    void m_6922_(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);
}
