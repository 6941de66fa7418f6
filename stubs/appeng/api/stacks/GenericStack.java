// Stand-in for AE2's API (appeng.api.stacks.GenericStack): a key with an amount.
package appeng.api.stacks;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    public CompoundTag writeTag() {
        CompoundTag tag = what.toTagGeneric();
        tag.m_128356_("#", amount);
        return tag;
    }

    @Nullable
    public static GenericStack readTag(CompoundTag tag) {
        AEKey key = AEKey.fromTagGeneric(tag);
        return key == null ? null : new GenericStack(key, tag.m_128454_("#"));
    }
}
