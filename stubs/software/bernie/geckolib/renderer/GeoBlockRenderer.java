// Stand-in for GeckoLib 4 (software.bernie.geckolib.renderer.GeoBlockRenderer): each render asks the model for its
// resources and render type, runs the animation controllers and takes the buffer; no geometry is drawn.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public void m_6922_(T animatable, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The model and animation locations are fetched but unused, whereas GeckoLib loads the
        // baked model and its animations from them.
        model.getModelResource(animatable);
        model.getAnimationResource(animatable);
        ResourceLocation texture = model.getTextureResource(animatable);
        RenderType type = model.getRenderType(animatable, texture);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(animatable.m_58899_().m_121878_());
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) controller.process(partialTick);
        if (type != null) buffers.m_6299_(type);
    }
}
