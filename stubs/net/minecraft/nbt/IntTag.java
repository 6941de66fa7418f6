// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.IntTag): an immutable int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;
    IntTag(int value) { this.value = value; }
    /**
     * This stub makes a new tag on every call, where Minecraft hands back cached tags for values
     * from -128 to 1024.
     */
    public static IntTag m_128679_(int value) { return new IntTag(value); }
    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return Integer.toString(value); }
}
