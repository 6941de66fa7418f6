// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ShortTag): an immutable short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;
    ShortTag(short value) { this.value = value; }
    /**
     * New tag each call; the game caches small values.
     */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }
    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public String toString() { return value + "s"; }
}
