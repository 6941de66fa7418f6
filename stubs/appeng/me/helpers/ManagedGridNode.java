// Stand-in for AE2 (appeng.me.helpers.ManagedGridNode): holds a node's settings until the owner creates it in the world.
package appeng.me.helpers;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.me.GridNode;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<T> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private boolean inWorld;
    @Nullable
    private GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /** Grids here have no power or channels, so the node's usage and flags change nothing. */
    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... newFlags) {
        return this;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorld) {
        this.inWorld = inWorld;
        return this;
    }

    /** Nothing here shows a node. */
    @Override
    public IManagedGridNode setVisualRepresentation(ItemStack visual) {
        return this;
    }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        if (node != null) throw new IllegalStateException("Services must be added before the node is created");
        services.put(serviceClass, service);
        return this;
    }

    /** Does nothing while the node exists. */
    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) return;
        node = new GridNode(level, pos, inWorld, services);
        node.connect();
        listener.onSaveChanges(owner, node);
    }

    @Override
    public void destroy() {
        if (node != null) {
            node.destroy();
            node = null;
        }
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }

    /** A node keeps no state of its own beyond its position, so nothing is written. */
    @Override
    public void saveToNBT(CompoundTag tag) {
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
    }
}
