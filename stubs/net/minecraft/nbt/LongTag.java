// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.LongTag): an immutable long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;
    LongTag(long value) { this.value = value; }
    /**
     * New tag each call; the game caches small values.
     */
    public static LongTag m_128882_(long value) { return new LongTag(value); }
    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public String toString() { return value + "L"; }
}
