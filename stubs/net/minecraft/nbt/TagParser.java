// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.TagParser): parses SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    /** Parses a whole SNBT compound; trailing data is an error. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).readSingleStruct();
    }

    private CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = m_129373_();
        reader.skipWhitespace();
        if (reader.canRead()) throw reader.error("Unexpected trailing data");
        return tag;
    }

    /** Reads any value. */
    public Tag m_129371_() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw reader.error("Expected value");
        char c = reader.peek();
        if (c == '{') return m_129373_();
        if (c == '[') return readList();
        return readValue();
    }

    public CompoundTag m_129373_() throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) { reader.setCursor(start); throw reader.error("Expected key"); }
            reader.skipWhitespace();
            reader.expect(':');
            tag.m_128365_(key, m_129371_());
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected key");
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
        return false;
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peekAt(1)) && reader.peekAt(2) == ';') {
            return readArray();
        }
        reader.expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag t = m_129371_();
            // The error text here gives the numeric type ids, while the game's message names the
            // inserted tag's type and the list's type in words.
            if (!list.m_7614_(list.size(), t)) { reader.setCursor(start); throw reader.error("Can't insert " + t.m_7060_() + " into list of " + list.m_7264_()); }
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        reader.expect('[');
        int start = reader.getCursor();
        char kind = reader.read();
        reader.skip();
        reader.skipWhitespace();
        List<NumericTag> values = new ArrayList<>();
        byte want = kind == 'B' ? Tag.TAG_BYTE : kind == 'L' ? Tag.TAG_LONG : kind == 'I' ? Tag.TAG_INT : -1;
        if (want < 0) { reader.setCursor(start); throw reader.error("Invalid array type '" + kind + "'"); }
        // Input that ends right after the prefix, such as "[I;", is not caught here and fails
        // later at the expect of ']'. The game instead reports a missing value at that point.
        while (reader.peekOr(']') != ']') {
            int at = reader.getCursor();
            Tag t = m_129371_();
            // This message names only the kind letter. The game's message names the inserted tag's
            // type and the array type.
            if (!(t instanceof NumericTag n) || t.m_7060_() != want) { reader.setCursor(at); throw reader.error("Can't insert into array of " + kind); }
            values.add(n);
            if (!separator()) break;
            if (!reader.canRead()) throw reader.error("Expected value");
        }
        reader.skipWhitespace();
        reader.expect(']');
        int n = values.size();
        if (want == Tag.TAG_BYTE) { byte[] a = new byte[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).m_7063_(); return new ByteArrayTag(a); }
        if (want == Tag.TAG_LONG) { long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).m_7046_(); return new LongArrayTag(a); }
        int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).m_7047_(); return new IntArrayTag(a);
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.m_129297_(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) { reader.setCursor(start); throw reader.error("Expected value"); }
        return type(s);
    }

    /** The typed value of an unquoted word: numbers by suffix, true/false as bytes, else a string. */
    private static Tag type(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return ByteTag.m_128266_((byte) 1);
            if ("false".equalsIgnoreCase(s)) return ByteTag.m_128266_((byte) 0);
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        return StringTag.m_129297_(s);
    }
}
