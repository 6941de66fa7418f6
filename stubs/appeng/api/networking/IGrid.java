// Stand-in for AE2's API (appeng.api.networking.IGrid): a connected set of nodes and its services.
package appeng.api.networking;

public interface IGrid {
    <C> C getService(Class<C> serviceClass);
}
