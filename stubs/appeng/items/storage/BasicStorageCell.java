// Stand-in for AE2 (appeng.items.storage.BasicStorageCell): a storage cell item of one key type with fixed bytes and types.
package appeng.items.storage;

import appeng.api.stacks.AEKeyType;
import appeng.api.storage.cells.IBasicCellItem;

import net.minecraft.world.item.Item;

public class BasicStorageCell extends Item implements IBasicCellItem {
    private final AEKeyType keyType;
    private final int bytes;
    private final int bytesPerType;
    private final int totalTypes;

    /**
     * Bytes are taken as given here; AE2's constructor takes kilobytes and multiplies them by
     * 1024.
     */
    public BasicStorageCell(Item.Properties properties, AEKeyType keyType, int bytes, int bytesPerType, int totalTypes) {
        super(properties);
        this.keyType = keyType;
        this.bytes = bytes;
        this.bytesPerType = bytesPerType;
        this.totalTypes = totalTypes;
    }

    @Override
    public AEKeyType getKeyType() {
        return keyType;
    }

    @Override
    public int getBytes() {
        return bytes;
    }

    @Override
    public int getBytesPerType() {
        return bytesPerType;
    }

    @Override
    public int getTotalTypes() {
        return totalTypes;
    }
}
