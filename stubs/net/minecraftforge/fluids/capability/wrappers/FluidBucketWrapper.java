// Stand-in for Forge (net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper): a bucket as a 1000 mB fluid container.
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/** A single bucket holds nothing or exactly one bucket (1000 mB); filling or draining swaps the container. */
public class FluidBucketWrapper implements IFluidHandlerItem {
    public static final int BUCKET_VOLUME = 1000;

    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        // A milk bucket is not a BucketItem, so this stub reads it as empty, while Forge reports
        // milk when its milk fluid is enabled.
        if (container.m_41720_() instanceof BucketItem bucket && bucket.getFluid() != Fluids.f_76191_) {
            return new FluidStack(bucket.getFluid(), BUCKET_VOLUME);
        }
        return FluidStack.EMPTY;
    }

    protected void setFluid(FluidStack stack) {
        if (stack.isEmpty()) {
            container = new ItemStack(Items.f_42446_);
            return;
        }
        Fluid fluid = stack.getFluid();
        ItemStack filled = new ItemStack(fluid.m_6859_());
        container = filled;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return stack.getFluid().m_6859_() instanceof BucketItem;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < BUCKET_VOLUME || !getFluid().isEmpty()
                || !(container.m_41720_() instanceof BucketItem) || !isFluidValid(0, resource)) {
            return 0;
        }
        if (action.execute()) setFluid(resource);
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluid = getFluid();
        if (fluid.isEmpty() || !fluid.isFluidEqual(resource)) return FluidStack.EMPTY;
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return fluid;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.m_41613_() != 1 || maxDrain < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack fluid = getFluid();
        if (fluid.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return fluid;
    }
}
