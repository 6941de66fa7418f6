// Stand-in for AE2's API (appeng.api.networking.GridHelper): creates managed grid nodes.
package appeng.api.networking;

import appeng.me.helpers.ManagedGridNode;

public final class GridHelper {
    private GridHelper() {
    }

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }
}
