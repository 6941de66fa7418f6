package garsavel.modularmachinery.common.tiles.base;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

// ME hatch BlockEntity: hosts a managed AE2 grid node created through GridHelper, created in onLoad
// and destroyed in setRemoved. Also stores the position of the controller it is bound to.
public abstract class MEMachineComponent extends BlockEntity
        implements IInWorldGridNodeHost, IActionHost, MachineComponentTile {

    /**
     * Null means unbound. isBound() in MachineComponentTile tests exactly this.
     */
    private BlockPos controllerPos;

    // The managed in-world node; node changes mark this BlockEntity dirty.
    private final IManagedGridNode aeProxy =
            GridHelper.createManagedNode(this, new IGridNodeListener<MEMachineComponent>() {
                @Override
                public void onSaveChanges(MEMachineComponent nodeOwner, IGridNode node) {
                    nodeOwner.m_6596_();
                }
            });

    /**
     * The node is only configured here. It is created in onLoad once a level exists, so these
     * settings are already in place at creation.
     */
    protected MEMachineComponent(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type.get(), pos, state);
        aeProxy.setIdlePowerUsage(1.0);
        aeProxy.setFlags(GridFlags.REQUIRE_CHANNEL);
        aeProxy.setInWorldNode(true);
    }

    public ItemStack getVisualItemStack() { // item shown for this node in the grid
        return new ItemStack(m_58900_().m_60734_());
    }

    public IManagedGridNode getMainNode() {
        return aeProxy;
    }

    @Override
    public void setControllerPos(@Nullable BlockPos controllerPos) {
        // Skip when nothing changed, so rebinding to the same controller does not call m_6596_.
        // Null is a valid value and unbinds.
        if (Objects.equals(this.controllerPos, controllerPos)) {
            return;
        }
        this.controllerPos = controllerPos;
        this.m_6596_();
    }

    @Nullable
    @Override
    public BlockPos getControllerPos() {
        return controllerPos;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server creates the node, and only once a level is set. On the client aeProxy is
        // never created.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Server side only: create the node at this position.
            aeProxy.create(f_58857_, f_58858_);
            final ItemStack visual = getVisualItemStack();
            // An empty stack is not passed on, so the node keeps whatever default visual it has.
            if (!visual.m_41619_()) {
                aeProxy.setVisualRepresentation(visual);
            }
        }
    }

    @Override
    public void m_7651_() {
        // The node is destroyed before the superclass removal runs, so it is gone from the grid by
        // the time the BlockEntity is removed.
        aeProxy.destroy();
        super.m_7651_();
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        aeProxy.saveToNBT(compound);
        // An unbound hatch writes no "controllerPos" key. Loading then yields null.
        if (controllerPos != null) {
            compound.m_128356_("controllerPos", controllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        aeProxy.loadFromNBT(compound);
        // A missing key, or one whose tag type is not 4, clears the binding instead of keeping the
        // old value.
        this.controllerPos = compound.m_128425_("controllerPos", 4)
                ? BlockPos.m_122022_(compound.m_128454_("controllerPos")) : null;
    }

    @Override
    public void m_6339_() {
        super.m_6339_();
    }

    // IInWorldGridNodeHost: the same node is exposed on every side.
    @Nullable
    @Override
    public IGridNode getGridNode(Direction dir) {
        // The direction is ignored. Every side returns the same node, which is null until onLoad
        // has created it.
        return aeProxy.getNode();
    }

    // IActionHost: the node that actions from this machine run on.
    @Override
    public IGridNode getActionableNode() {
        return aeProxy.getNode();
    }
}
