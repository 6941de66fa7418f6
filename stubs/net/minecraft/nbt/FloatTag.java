// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.FloatTag): an immutable float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;
    FloatTag(float value) { this.value = value; }
    /**
     * This stub makes a new tag on every call, where Minecraft returns its one shared zero tag for
     * 0.0F.
     */
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }
    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public Number m_8103_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public String toString() { return value + "f"; }
}
