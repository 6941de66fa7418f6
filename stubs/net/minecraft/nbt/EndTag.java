// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.EndTag): the end marker / element type of an empty list.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    @Override public byte m_7060_() { return TAG_END; }
    @Override public Tag m_6426_() { return this; }
    @Override public void m_6434_(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
