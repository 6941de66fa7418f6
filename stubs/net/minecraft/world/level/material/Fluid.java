// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.Fluid): a fluid type (empty, water, lava) with its bucket.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {
    private final FluidState defaultState;
    private final Supplier<Item> bucket;

    protected Fluid(boolean source, Supplier<Item> bucket) {
        this.defaultState = new FluidState(this, source);
        this.bucket = bucket;
    }

    public FluidState m_76145_() { return defaultState; }
    /** The filled bucket of this fluid (air for none). */
    public Item m_6859_() { return bucket.get(); }
    public Holder<Fluid> m_205069_() { return BuiltInRegistries.f_257020_.m_263177_(this); }
    public boolean m_7444_(FluidState state) { return state.m_76170_(); }

    private FluidType fluidType;

    /** Forge: the fluid's shared properties (named after its block, e.g. block.minecraft.water). */
    public FluidType getFluidType() {
        if (fluidType == null) {
            ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(this);
            String path = id.m_135815_().startsWith("flowing_") ? id.m_135815_().substring(8) : id.m_135815_();
            fluidType = new FluidType(FluidType.Properties.create().descriptionId(path.equals("empty") ? "block.minecraft.air" : "block." + id.m_135827_() + "." + path));
        }
        return fluidType;
    }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}"; }
}
