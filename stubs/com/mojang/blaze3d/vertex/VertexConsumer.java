// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexConsumer): only the members the mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex */
    VertexConsumer m_5483_(double x, double y, double z);

    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);

    /** vertex through a matrix */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1));
        return m_5483_(v.x(), v.y(), v.z());
    }

    /** normal through a matrix */
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f v = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(v.x(), v.y(), v.z());
    }

    /** putBulkData: the quad's corners through the pose (colour, light and overlay are not kept) */
    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
        float[] corners = quad.corners();
        for (int i = 0; i + 2 < corners.length; i += 3) {
            m_252986_(pose.m_252922_(), corners[i], corners[i + 1], corners[i + 2]);
        }
    }
}
