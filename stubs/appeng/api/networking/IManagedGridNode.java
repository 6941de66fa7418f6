// Stand-in for AE2's API (appeng.api.networking.IManagedGridNode): a node its owner configures, creates and destroys.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setVisualRepresentation(ItemStack visual);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    /** Creates the node at this position and joins it to the grids of adjacent in-world nodes. */
    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    @Nullable
    IGridNode getNode();

    @Nullable
    IGrid getGrid();

    boolean isActive();

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);
}
