/*
 * A machine input component with no inventory of its own. It stores a provider position and, on
 * the server, forwards item, fluid and isolation handlers from a live provider tile found there.
 * Without such a provider, the handler getters return null or an empty list. Its generic
 * capability lookup returns empty, so the provider's inventory reaches a machine only through the
 * forwarding methods. The provider position is saved and loaded with the tile.
 */
package garsavel.modularmachinery.common.tiles.me;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.MachineInputHandlerProvider;
import garsavel.modularmachinery.common.tiles.PatternIsolationProvider;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// An AE2-network-less component whose inventories simply reflect a provider.
public class TileMEPatternMirrorImage extends TileMachineComponent
        implements PatternIsolationProvider, MachineInputHandlerProvider {
    @Nullable
    private BlockPos providerPos;

    public TileMEPatternMirrorImage(Supplier<? extends BlockEntityType<?>> tileType, BlockPos pos, BlockState state) {
        super(tileType, pos, state);
    }

    @Nullable
    public BlockPos getProviderPos() {
        return providerPos;
    }

    public void setProviderPos(@Nullable BlockPos providerPos) {
        // Setting the same position again returns early and triggers no update.
        if (Objects.equals(this.providerPos, providerPos)) return;
        this.providerPos = providerPos;
        markForUpdate();
    }

    @Nullable
    private TileMEPatternProvider provider() {
        // Null when this tile is removed, unlinked, has no level, runs client side, or the level
        // check on providerPos fails.
        if (m_58901_() || providerPos == null || f_58857_ == null
                || f_58857_.m_5776_() || !f_58857_.m_46749_(providerPos)) return null;
        BlockEntity be = f_58857_.m_7702_(providerPos);
        // A provider tile that has itself been removed also gives null.
        return be instanceof TileMEPatternProvider provider && !provider.m_58901_()
                ? provider
                : null;
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    @Override
    public List<? extends IItemHandler> getIsolatedItemHandlers() {
        TileMEPatternProvider provider = provider();
        return provider == null ? List.of() : provider.getIsolatedItemHandlers();
    }

    @Override
    public List<? extends IFluidHandler> getIsolatedFluidHandlers() {
        TileMEPatternProvider provider = provider();
        return provider == null ? List.of() : provider.getIsolatedFluidHandlers();
    }

    @Override
    public BlockPos getIsolationGroupPosition() {
        // Returns the stored position even when no provider is found there.
        return providerPos;
    }

    @Override
    public IItemHandler machineItemHandler() {
        TileMEPatternProvider provider = provider();
        return provider == null ? null : provider.machineItemHandler();
    }

    @Override
    public IFluidHandler machineFluidHandler() {
        TileMEPatternProvider provider = provider();
        return provider == null ? null : provider.machineFluidHandler();
    }

    /// A mirror is deliberately not a native capability provider. Returning
    /// its provider's handlers from the generic component capability binder
    /// would count the same cache under two component positions.
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction facing) {
        return LazyOptional.empty();
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        // Written as a packed long only when set, so an unlinked mirror saves no key.
        if (providerPos != null) compound.m_128356_("providerPos", providerPos.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // Assigned directly rather than through setProviderPos, so loading triggers no update, and
        // a missing key leaves the mirror unlinked.
        providerPos = compound.m_128441_("providerPos") ? BlockPos.m_122022_(compound.m_128454_("providerPos")) : null;
    }
}
