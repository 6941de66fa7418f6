// Stand-in for AE2's API (appeng.api.networking.IGridNode): one node of a grid.
package appeng.api.networking;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    /** The grid this node belongs to; null once destroyed. */
    @Nullable
    IGrid getGrid();

    boolean isActive();

    @Nullable
    <T> T getService(Class<T> serviceClass);
}
