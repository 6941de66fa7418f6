// Stand-in for AE2's API (appeng.api.stacks.AEFluidKey): a fluid with its NBT, without an amount.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    /** One byte of a cell holds 8 buckets. */
    static final AEKeyType TYPE = new AEKeyType(new ResourceLocation("ae2", "f"), 8000) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
            Fluid fluid = id == null ? null : BuiltInRegistries.f_257020_.m_7745_(id);
            return fluid == null || fluid == Fluids.f_76191_ ? null
                    : new AEFluidKey(fluid, tag.m_128441_("tag") ? tag.m_128469_("tag") : null);
        }
    };

    private final Fluid fluid;
    @Nullable
    private final CompoundTag tag;

    private AEFluidKey(Fluid fluid, @Nullable CompoundTag tag) {
        this.fluid = fluid;
        this.tag = tag == null ? null : tag.m_6426_();
    }

    /** The key of a fluid stack, or null for an empty stack. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEFluidKey(stack.getFluid(), stack.getTag());
    }

    public FluidStack toStack(int amount) {
        return amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount, tag == null ? null : tag.m_6426_());
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", BuiltInRegistries.f_257020_.m_7981_(fluid).toString());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEFluidKey other && other.fluid == fluid && Objects.equals(other.tag, tag);
    }

    @Override
    public int hashCode() {
        return fluid.hashCode() * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257020_.m_7981_(fluid) + (tag == null ? "" : tag.toString());
    }
}
