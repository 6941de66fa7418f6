// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.StringTag): an immutable string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;
    private StringTag(String value) { this.value = java.util.Objects.requireNonNull(value, "Null string not allowed"); }
    public static StringTag m_129297_(String value) { return new StringTag(value); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return m_129303_(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }

    /** SNBT quoting: double quotes, or single quotes when the text holds a double quote and no single one. */
    public static String m_129303_(String s) {
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder b = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == q) b.append('\\');
            b.append(c);
        }
        return b.append(q).toString();
    }
}
