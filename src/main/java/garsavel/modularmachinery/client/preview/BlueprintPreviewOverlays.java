/*
 * Queues per-block highlight boxes into the caller's MultiBufferSource, using a box built from the
 * block position via m_82400_. fill draws the box surfaces at the given alpha and then its lines
 * in the same colour at alpha 1.0F. outline draws only lines, in the fixed colour (0.55, 0.8,
 * 1.0).
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class BlueprintPreviewOverlays {
    private BlueprintPreviewOverlays() {}

    public static void fill(PoseStack pose, MultiBufferSource buffers, BlockPos pos, float r, float g, float b, float alpha) {
        AABB box = new AABB(pos).m_82400_(0.005D);
        LevelRenderer.m_269208_(pose, buffers.m_6299_(RenderType.m_269313_()), box.f_82288_, box.f_82289_, box.f_82290_,
                box.f_82291_, box.f_82292_, box.f_82293_, r, g, b, alpha);
        LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()), box, r, g, b, 1.0F);
    }

    public static void outline(PoseStack pose, MultiBufferSource buffers, BlockPos pos) {
        LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()), new AABB(pos).m_82400_(0.004D), 0.55F, 0.8F, 1.0F, 1.0F);
    }
}
