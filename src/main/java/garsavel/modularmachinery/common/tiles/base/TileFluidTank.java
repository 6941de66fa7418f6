/*
 * Keeps fluid in a Forge FluidTank and gas as a CompoundTag, both limited by the tank's capacity.
 * The two stores are kept exclusive. Filling is refused while gas is present. Setting or loading a
 * non-empty gas tag empties the fluid, and setting real fluid clears the gas. Two instance flags
 * widen the IOType gate for the length of one call. accessingInternally, used by consumeInternal
 * and produceInternal, opens both directions; playerAccessing, used by withPlayerAccess, opens
 * draining only. When Mekanism is loaded, whether gas is present and how much there is are read
 * through MekanismGasBridge instead of the tag's "amount".
 */
package garsavel.modularmachinery.common.tiles.base;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.integration.mekanism.MekanismGasBridge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Fluid + gas storage component. Two stores behind one capacity: a FluidTank and a gas stack
// held as a CompoundTag; only one of them holds content at a time. External access is gated by
// IOType. The gas capability is only exposed through MekanismGasBridge when Mekanism is loaded.
public abstract class TileFluidTank extends TileMachineComponent implements GasTankAccess {
    private final IOType ioType;
    private final FluidTank tank;
    private CompoundTag gasTag = new CompoundTag();
    /**
     * Hands out the FluidTank itself, so fills and drains from outside go through the tank's gate
     * overrides.
     */
    private LazyOptional<IFluidHandler> fluidHandler = LazyOptional.of(this::getTank);
    /**
     * The handler comes from the bridge and is only resolved when the Mekanism capability is
     * requested with that mod loaded.
     */
    private LazyOptional<Object> gasHandler = LazyOptional.of(() -> MekanismGasBridge.handler(this));

    protected TileFluidTank(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state, IOType ioType, int capacity) {
        super(type, pos, state);
        this.ioType = ioType;
        this.tank = createTank(capacity);
    }

    private FluidTank createTank(int capacity) {
        return new FluidTank(capacity) {
            @Override
            protected void onContentsChanged() {
                TileFluidTank.this.m_6596_();
            }

            // Only accept fluid when no gas is stored; and input-only unless the machine is
            // inserting internally (internal accessor flag set below).
            @Override
            public boolean isFluidValid(FluidStack stack) {
                // Example: a pipe filling an OUTPUT tank is refused here, but produceInternal sets
                // accessingInternally first, so the machine can fill it.
                return !hasGas()
                        && (ioType == IOType.INPUT || accessingInternally)
                        && super.isFluidValid(stack);
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                if (hasGas() || !(ioType == IOType.INPUT || accessingInternally)) return 0;
                return super.fill(resource, action);
            }

            @Override
            public void setFluid(FluidStack stack) {
                // A null stack is stored as EMPTY; only non-empty fluid evicts gas.
                if (stack != null && !stack.isEmpty() && hasGas()) {
                    clearGas();
                }
                super.setFluid(stack == null ? FluidStack.EMPTY : stack);
            }

            // Output-only externally; machine and player accessors bypass the gate.
            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                // Both drain overloads use the same check, and a refusal returns FluidStack.EMPTY
                // rather than failing.
                if (ioType != IOType.OUTPUT && !accessingInternally && !playerAccessing) return FluidStack.EMPTY;
                return super.drain(resource, action);
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                if (ioType != IOType.OUTPUT && !accessingInternally && !playerAccessing) return FluidStack.EMPTY;
                return super.drain(maxDrain, action);
            }
        };
    }

    /**
     * Read by the tank overrides above; only the wrapper methods below set them, each for the
     * length of one call.
     */
    private boolean accessingInternally = false;
    private boolean playerAccessing = false;

    public <T> T withPlayerAccess(java.util.function.Supplier<T> action) {
        // The previous value is restored rather than cleared, so nested withPlayerAccess calls
        // keep the flag until the outermost one returns.
        boolean was = playerAccessing;
        playerAccessing = true;
        try {
            return action.get();
        } finally {
            playerAccessing = was;
        }
    }

    public FluidStack consumeInternal(FluidStack request, IFluidHandler.FluidAction action) {
        // Resetting in finally closes the gate again even if drain throws.
        accessingInternally = true;
        try {
            return tank.drain(request, action);
        } finally {
            accessingInternally = false;
        }
    }

    public int produceInternal(FluidStack stack, IFluidHandler.FluidAction action) {
        // Returns 0 early while gas is stored, as the tank's fill would.
        if (hasGas()) return 0;
        accessingInternally = true;
        try {
            return tank.fill(stack, action);
        } finally {
            accessingInternally = false;
        }
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    public FluidTank getTank() {
        return tank;
    }

    // ---- Gas store (kept as an NBT tag; read through the Mekanism bridge when Mekanism is loaded) ----

    @Override
    public boolean hasGas() {
        // An empty tag means no gas in either mode and skips the mod lookup.
        if (gasTag.m_128456_()) return false;
        if (ModList.get().isLoaded("mekanism")) {
            return MekanismGasBridge.has(this);
        }
        return gasTag.m_128454_("amount") > 0;
    }

    @Override
    public long getGasAmount() {
        if (!hasGas()) return 0;
        if (ModList.get().isLoaded("mekanism")) {
            return MekanismGasBridge.amount(this);
        }
        return gasTag.m_128454_("amount");
    }

    @Override
    public long getGasCapacity() {
        // Gas is limited by the same number as the fluid tank.
        return tank.getCapacity();
    }

    @Override
    public CompoundTag getGasTag() {
        // Returns a copy, so edits by the caller don't change the store; writes go through
        // setGasTag.
        return gasTag.m_6426_();
    }

    @Override
    public void setGasTag(CompoundTag tag) {
        // The given tag is copied, and null clears the gas; any non-empty tag, even one whose
        // amount is 0, empties the fluid.
        this.gasTag = tag == null ? new CompoundTag() : tag.m_6426_();
        if (!this.gasTag.m_128456_()) {
            this.tank.setFluid(FluidStack.EMPTY);
        }
        // On the server this marks dirty and also sends the block update to clients.
        this.markForUpdate();
    }

    @Override
    public void clearGas() {
        if (!gasTag.m_128456_()) {
            this.gasTag = new CompoundTag();
            this.markForUpdate();
        }
    }

    @Override
    public boolean canAcceptGas() {
        // INPUT tanks accept gas only while they hold no fluid; gas already present does not block
        // more.
        return ioType == IOType.INPUT && !hasFluid();
    }

    @Override
    public boolean canExtractGas() {
        return ioType == IOType.OUTPUT && hasGas();
    }

    private boolean hasFluid() {
        return !tank.isEmpty();
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            return fluidHandler.cast();
        }
        if (ModList.get().isLoaded("mekanism") && cap == MekanismGasBridge.capability()) {
            return gasHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        fluidHandler.invalidate();
        gasHandler.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Rebuilt after invalidateCaps because invalidated optionals stay empty.
        fluidHandler = LazyOptional.of(() -> tank);
        gasHandler = LazyOptional.of(() -> MekanismGasBridge.handler(this));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("tank")) {
            this.tank.readFromNBT(tag.m_128469_("tank"));
        }
        // A missing "gas" key clears any earlier gas, whereas a missing "tank" key leaves the old
        // fluid in place.
        this.gasTag = tag.m_128441_("gas") ? tag.m_128469_("gas").m_6426_() : new CompoundTag();
        // If both were saved, the gas wins and the fluid is dropped.
        if (hasGas()) {
            this.tank.setFluid(FluidStack.EMPTY);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        CompoundTag fluidTag = new CompoundTag();
        tank.writeToNBT(fluidTag);
        tag.m_128365_("tank", fluidTag);
        // Empty gas is not written, so a later load without the key reads as no gas.
        if (!gasTag.m_128456_()) {
            tag.m_128365_("gas", gasTag.m_6426_());
        }
    }
}
