// Stand-in for AE2's API (appeng.api.storage.cells.StorageCell): the inventory of one storage cell.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
}
