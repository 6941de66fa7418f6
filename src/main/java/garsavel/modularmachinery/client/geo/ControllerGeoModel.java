/*
 * Supplies GeckoLib with the model, texture and animation locations for a controller by looking up
 * its machine definition in GeoMachineModelRegistry. Each lookup posts a ControllerModelGetEvent
 * seeded with the base definition's machine name, which lets listeners pick another model name.
 * When that name has no registered model, the base definition is kept. A null controller, or one
 * with no definition, falls back to missing-resource locations. The render type is built from
 * whichever texture was resolved.
 */
package garsavel.modularmachinery.client.geo;

import garsavel.modularmachinery.common.event.machine.ControllerModelGetEvent;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.geo.MachineGeoModel;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ControllerGeoModel extends GeoModel<TileController> {

    /**
     * Shared fallback for the model and animation locations; the texture getter has its own
     * separate fallback path.
     */
    private static final ResourceLocation FALLBACK = new ResourceLocation("minecraft", "missingno");

    private MachineGeoModel definition(final TileController controller) {
        return controller == null ? null : GeoMachineModelRegistry.getForController(controller);
    }

    /**
     * A fresh event is posted on every call, and each of the three resource getters calls this
     * separately. A listener that answers differently between calls can therefore mix model,
     * texture and animation from different definitions.
     */
    private MachineGeoModel selectedDefinition(final TileController controller) {
        final MachineGeoModel base = definition(controller);

        if (controller == null || base == null) {
            return base;
        }
        
        final ControllerModelGetEvent event = new ControllerModelGetEvent(controller, base.getMachineName());
        event.postEvent();
        final MachineGeoModel selected = GeoMachineModelRegistry.getForController(controller, event.getModelName());
        
        // An event name that matches no registered model falls back to the base definition rather
        // than to the missing-resource locations.
        return selected != null ? selected : base;
    }

    @Override
    public ResourceLocation getModelResource(final TileController controller) {
        final MachineGeoModel definition = selectedDefinition(controller);
        return definition == null ? FALLBACK : definition.getModel();
    }

    @Override
    public ResourceLocation getTextureResource(final TileController controller) {
        final MachineGeoModel definition = selectedDefinition(controller);
        return definition == null
                ? new ResourceLocation("minecraft", "textures/misc/unknown_server.png")
                : definition.getTexture();
    }

    @Override
    public ResourceLocation getAnimationResource(final TileController controller) {
        final MachineGeoModel definition = selectedDefinition(controller);
        return definition == null ? FALLBACK : definition.getAnimation();
    }

    @Override
    public RenderType getRenderType(final TileController controller, final ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
