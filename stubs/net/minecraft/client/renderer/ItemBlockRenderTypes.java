// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.ItemBlockRenderTypes): the layer a fluid renders in.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    private static final RenderType TRANSLUCENT = new RenderType("translucent", new com.mojang.blaze3d.vertex.VertexFormat(),
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 2097152, true, true, () -> {}, () -> {});

    /** getRenderLayer(fluid) */
    public static RenderType m_109287_(FluidState fluid) {
        return TRANSLUCENT;
    }
}
