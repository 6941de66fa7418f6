// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.DoubleTag): an immutable double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;
    DoubleTag(double value) { this.value = value; }
    /**
     * This stub makes a new tag on every call, where Minecraft returns its one shared zero tag for
     * 0.0.
     */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public String toString() { return value + "d"; }
}
