// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.NbtUtils): NBT helpers the mod calls.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {}

    /** The compound as SNBT text (readable back with TagParser). */
    public static String m_178063_(CompoundTag tag) { return tag.toString(); }
}
