// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ByteTag): an immutable byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;
    ByteTag(byte value) { this.value = value; }
    /**
     * Each call makes a new tag in this stub, unlike Minecraft, whose valueOf hands back one
     * cached tag per byte value.
     */
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); }
    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
