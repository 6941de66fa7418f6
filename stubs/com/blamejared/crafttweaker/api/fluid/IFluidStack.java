// Stand-in for CraftTweaker's fluid stack (com.blamejared.crafttweaker.api.fluid.IFluidStack): wraps a Forge fluid stack.
package com.blamejared.crafttweaker.api.fluid;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("crafttweaker.api.fluid.IFluidStack")
public interface IFluidStack {
    static IFluidStack of(Fluid fluid, long amount) {
        FluidStack held = new FluidStack(fluid, (int) Math.min(amount, Integer.MAX_VALUE));
        return () -> held;
    }

    FluidStack getInternal();

    default boolean isEmpty() {
        return getInternal().isEmpty();
    }

    default ResourceLocation getRegistryName() {
        return ForgeRegistries.FLUIDS.getKey(getInternal().getFluid());
    }

    default long getAmount() {
        return getInternal().getAmount();
    }

    /** The stack's NBT, or null when it has none. */
    default CompoundTag getInternalTag() {
        return getInternal().getTag();
    }
}
