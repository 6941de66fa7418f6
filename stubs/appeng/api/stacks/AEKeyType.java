// Stand-in for AE2's API (appeng.api.stacks.AEKeyType): a kind of key (items, fluids, ...) and how it is stored.
package appeng.api.stacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public abstract class AEKeyType {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final int amountPerByte;

    /** Registers the type under its id, so saved keys of this type can be read back. */
    protected AEKeyType(ResourceLocation id, int amountPerByte) {
        this.id = id;
        this.amountPerByte = amountPerByte;
        TYPES.put(id, this);
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    @Nullable
    public static AEKeyType fromId(ResourceLocation id) {
        items();
        fluids();
        return TYPES.get(id);
    }

    public ResourceLocation getId() {
        return id;
    }

    /** How many units of this type fit into one byte of a storage cell. */
    public int getAmountPerByte() {
        return amountPerByte;
    }

    public boolean contains(AEKey key) {
        return key != null && key.getType() == this;
    }

    @Nullable
    public abstract AEKey loadKeyFromTag(CompoundTag tag);
}
