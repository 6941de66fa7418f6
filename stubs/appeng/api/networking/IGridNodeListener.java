// Stand-in for AE2's API (appeng.api.networking.IGridNodeListener): callbacks from a node to its owner.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    /** The node's state changed in a way its owner must save. */
    void onSaveChanges(T nodeOwner, IGridNode node);
}
