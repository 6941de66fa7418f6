// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer): draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * renderByItem is empty in this stub, so nothing is drawn, while Minecraft's draws items such as
 * shields, banners and chests.
 */
public class BlockEntityWithoutLevelRenderer {
    /** renderByItem */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
