// Stand-in for AE2's API (appeng.api.stacks.AEKey): an immutable identity (item, fluid, ...) that grid storage counts amounts of.
package appeng.api.stacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public abstract class AEKey {
    public abstract AEKeyType getType();

    /** The key's own fields, without its type. */
    public abstract CompoundTag toTag();

    /** The key with its type id, readable by {@link #fromTagGeneric}. */
    public final CompoundTag toTagGeneric() {
        CompoundTag tag = toTag();
        tag.m_128359_("#t", getType().getId().toString());
        return tag;
    }

    @Nullable
    public static AEKey fromTagGeneric(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("#t"));
        AEKeyType type = id == null ? null : AEKeyType.fromId(id);
        return type == null ? null : type.loadKeyFromTag(tag);
    }
}
