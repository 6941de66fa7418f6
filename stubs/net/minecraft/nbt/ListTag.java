// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ListTag): an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    @Override public byte m_7060_() { return TAG_LIST; }
    /** The element type id (0 while empty and untyped). */
    public int m_7264_() { return type; }

    private boolean accepts(Tag t) {
        if (t == null || t.m_7060_() == TAG_END) return false;
        if (type == TAG_END) { type = t.m_7060_(); return true; }
        return type == t.m_7060_();
    }
    @Override public void add(int i, Tag t) {
        if (!m_7614_(i, t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }
    /** addTag: inserts; false (list unchanged) when the element's type differs from the list's. */
    public boolean m_7614_(int i, Tag t) {
        // In this stub a null element makes this return false, while Minecraft reads the null
        // element's type id and throws a NullPointerException.
        if (!accepts(t)) return false;
        list.add(i, t);
        return true;
    }
    @Override public Tag set(int i, Tag t) {
        // In this stub a one-element list accepts an element of any type and takes on that type,
        // while Minecraft's set keeps the list's type and throws for any other.
        if (list.size() == 1 ? t == null || t.m_7060_() == TAG_END : !accepts(t))
            throw new UnsupportedOperationException("Trying to set tag of wrong type");
        if (list.size() == 1) type = t.m_7060_();
        return list.set(i, t);
    }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String m_128778_(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }
    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
    @Override public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
