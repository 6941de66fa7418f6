// Stand-in for AE2's API (appeng.api.networking.IInWorldGridNodeHost): a block entity exposing nodes to its neighbours.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    @Nullable
    IGridNode getGridNode(Direction dir);
}
