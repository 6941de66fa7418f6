// Stand-in for AE2's API (appeng.api.storage.cells.IBasicCellItem): an item that is a storage cell of one key type.
package appeng.api.storage.cells;

import appeng.api.stacks.AEKeyType;

public interface IBasicCellItem {
    AEKeyType getKeyType();

    /** Total bytes; each stored type costs {@link #getBytesPerType()} of them. */
    int getBytes();

    int getBytesPerType();

    int getTotalTypes();
}
