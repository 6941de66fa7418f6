// Stand-in for Forge 1.20.1 (net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions): how a fluid looks
// on the client. Water and lava have their still textures and tints; other fluids the default (white, no texture).
package net.minecraftforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    static IClientFluidTypeExtensions of(Fluid fluid) {
        if (fluid == Fluids.f_76193_) return Vanilla.WATER;
        if (fluid == Fluids.f_76195_) return Vanilla.LAVA;
        return DEFAULT;
    }

    default int getTintColor() { return 0xFFFFFFFF; }

    default ResourceLocation getStillTexture() { return null; }

    record Vanilla(ResourceLocation still, int tint) implements IClientFluidTypeExtensions {
        static final Vanilla WATER = new Vanilla(new ResourceLocation("block/water_still"), 0xFF3F76E4);
        static final Vanilla LAVA = new Vanilla(new ResourceLocation("block/lava_still"), 0xFFFFFFFF);

        @Override public int getTintColor() { return tint; }

        @Override public ResourceLocation getStillTexture() { return still; }
    }
}
