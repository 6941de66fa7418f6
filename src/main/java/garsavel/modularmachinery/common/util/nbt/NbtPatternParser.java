/*
 * Recursive-descent parser that turns brace-and-bracket text into a pattern tree. Braces give
 * NbtCompoundPattern, brackets give NbtListPattern, and any other token goes to
 * NbtLeafParser.parseLeaf. Each parse call makes a fresh instance holding the text and a cursor
 * that every read method advances. peek and pop throw at end of input, so running out of text
 * surfaces as NbtPatternSyntaxException.
 */
package garsavel.modularmachinery.common.util.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class NbtPatternParser {

    private final String text;
    private int cursor;

    private NbtPatternParser(String text) {
        this.text = text;
    }

    public static NbtPattern parse(@Nullable String text) {
        // Null or blank text gives an empty compound, which matches any compound and also a
        // missing tag.
        if (text == null || text.isBlank()) {
            return new NbtCompoundPattern(Map.of());
        }
        NbtPatternParser parser = new NbtPatternParser(text);
        parser.skipWhitespace();
        NbtPattern result = parser.readValue();
        parser.skipWhitespace();
        // Only whitespace may follow the one top-level value; for example "{a:1} x" fails here at
        // offset 6.
        if (parser.cursor < parser.text.length()) {
            throw new NbtPatternSyntaxException("trailing text at offset " + parser.cursor +
                    ": '" + parser.text.substring(parser.cursor) + "'");
        }
        return result;
    }

    /**
     * Only NbtPatternSyntaxException becomes false; any other exception propagates.
     */
    public static boolean isValid(@Nullable String text) {
        try {
            parse(text);
            return true;
        } catch (NbtPatternSyntaxException malformed) {
            return false;
        }
    }

    private NbtPattern readValue() {
        skipWhitespace();
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        // Anything not starting with a brace or bracket is a scalar. An empty bare token, such as
        // the value in "{a:}", is still passed to the leaf parser.
        return NbtLeafParser.parseLeaf(readToken());
    }

    private NbtPattern readCompound() {
        expect('{');
        Map<String, NbtPattern> keys = new LinkedHashMap<>();
        skipWhitespace();
        if (peek() == '}') {
            pop();
            return new NbtCompoundPattern(keys);
        }
        while (true) {
            skipWhitespace();
            String key = readKey();
            skipWhitespace();
            expect(':');
            // A repeated key replaces the earlier value but keeps its first position, as
            // LinkedHashMap does.
            keys.put(key, readValue());
            skipWhitespace();
            char next = pop();
            if (next == '}') {
                return new NbtCompoundPattern(keys);
            }
            // A trailing comma as in "{a:1,}" fails on the next loop, because readKey meets '}'
            // and reports an empty key.
            if (next != ',') {
                throw new NbtPatternSyntaxException("expected ',' or '}' at offset " + (cursor - 1) +
                        ", found '" + next + "'");
            }
        }
    }

    private NbtPattern readList() {
        expect('[');
        List<NbtPattern> entries = new ArrayList<>();
        skipWhitespace();
        if (peek() == ']') {
            pop();
            return new NbtListPattern(entries);
        }
        while (true) {
            entries.add(readValue());
            skipWhitespace();
            char next = pop();
            if (next == ']') {
                return new NbtListPattern(entries);
            }
            if (next != ',') {
                throw new NbtPatternSyntaxException("expected ',' or ']' at offset " + (cursor - 1) +
                        ", found '" + next + "'");
            }
        }
    }

    /**
     * Keys follow the same token rules as values, so a key containing ':' or whitespace must be
     * quoted.
     */
    private String readKey() {
        String raw = readToken();
        if (raw.isEmpty()) {
            throw new NbtPatternSyntaxException("empty key at offset " + cursor);
        }
        return raw;
    }

    /**
     * Reads a scalar token: either a quoted string (without its quotes) or
     * a bare word containing no structural delimiters or whitespace.
     */
    private String readToken() {
        skipWhitespace();
        char c = peek();
        if (c == '"' || c == '\'') {
            return this.readQuoted(c);
        }
        int start = cursor;
        while (cursor < text.length()) {
            char current = text.charAt(cursor);
            // Bare tokens stop at these delimiters and whitespace but not at '{' or '['; for
            // example "a{b" reads as one token.
            if (current == ',' || current == '}' || current == ']' || current == ':' ||
                    Character.isWhitespace(current)) {
                break;
            }
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String readQuoted(char quote) {
        pop(); // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            // Reaching the end before the closing quote is an error, not a truncated value.
            if (cursor >= text.length()) {
                throw new NbtPatternSyntaxException("unterminated quoted value starting before offset " + cursor);
            }
            char c = pop();
            if (c == quote) {
                return out.toString();
            }
            if (c == '\\') {
                if (cursor >= text.length()) {
                    throw new NbtPatternSyntaxException("trailing backslash at offset " + cursor);
                }
                char escaped = pop();
                // \n, \t and \r become control characters. Any other escaped character, including
                // either quote or a backslash, is kept literally, so "\x" gives x.
                switch (escaped) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case '\\', '"', '\'' -> out.append(escaped);
                    default -> out.append(escaped);
                }
            } else {
                out.append(c);
            }
        }
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private char peek() {
        if (cursor >= text.length()) {
            throw new NbtPatternSyntaxException("unexpected end of pattern at offset " + cursor);
        }
        return text.charAt(cursor);
    }

    private char pop() {
        char c = peek();
        cursor++;
        return c;
    }

    /**
     * Skips leading whitespace itself, and the offset in the message is the index of the character
     * found.
     */
    private void expect(char expected) {
        skipWhitespace();
        char found = pop();
        if (found != expected) {
            throw new NbtPatternSyntaxException("expected '" + expected + "' at offset " + (cursor - 1) +
                    ", found '" + found + "'");
        }
    }
}
