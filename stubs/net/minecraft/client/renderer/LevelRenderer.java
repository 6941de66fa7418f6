// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LevelRenderer): no world is drawn, so rebuilds and
// redraws have nothing to do; its box helpers feed corners to the buffer, which draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LevelRenderer {
    /** allChanged: every section is rebuilt */
    public void m_109818_() {
    }

    /** setBlocksDirty */
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /** getLightColor: sky light in the high half, block light in the low half */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return level.m_45517_(LightLayer.SKY, pos) << 20 | level.m_45517_(LightLayer.BLOCK, pos) << 4;
    }

    /** renderLineBox */
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
        m_269208_(pose, consumer, box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_, r, g, b, a);
    }

    /** addChainedFilledBoxVertices */
    public static void m_269208_(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ, float r, float g, float b, float a) {
        for (int corner = 0; corner < 8; corner++) {
            consumer.m_252986_(pose.m_85850_().m_252922_(), (float) ((corner & 1) == 0 ? minX : maxX),
                    (float) ((corner & 2) == 0 ? minY : maxY), (float) ((corner & 4) == 0 ? minZ : maxZ));
        }
    }

    /** renderVoxelShape: draws nothing */
    public static void m_285900_(PoseStack pose, VertexConsumer consumer, VoxelShape shape, double x, double y, double z,
                                 float r, float g, float b, float a, boolean colorByShape) {
    }
}
