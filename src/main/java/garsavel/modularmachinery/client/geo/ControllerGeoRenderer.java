/*
 * Renders a controller block entity through a GeckoLib GeoBlockRenderer that wraps a
 * ControllerGeoModel. It draws only for controllers that are formed and have a registered geo
 * model, and draws nothing otherwise.
 */
package garsavel.modularmachinery.client.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class ControllerGeoRenderer
        implements BlockEntityRenderer<TileController> {

    private final GeoBlockRenderer<TileController> delegate;

    public ControllerGeoRenderer() {
        this.delegate = new GeoBlockRenderer<>(new ControllerGeoModel());
    }

    @Override
    public void m_6922_(final TileController controller, final float partialTicks,
            final PoseStack poseStack, final MultiBufferSource buffer,
            final int light, final int overlay) {
        // Checking the registry here keeps the delegate from running against the missing-resource
        // fallbacks that ControllerGeoModel returns when no definition exists.
        if (controller == null || !controller.isFormed()
                || GeoMachineModelRegistry.getForController(controller) == null) {
            return;
        }

        delegate.m_6922_(controller, partialTicks, poseStack, buffer, light, overlay);
    }
}
