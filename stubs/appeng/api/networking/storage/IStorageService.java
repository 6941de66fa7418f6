// Stand-in for AE2's API (appeng.api.networking.storage.IStorageService): a grid's storage.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    /** The network inventory every node of the grid inserts into and extracts from. */
    MEStorage getInventory();
}
