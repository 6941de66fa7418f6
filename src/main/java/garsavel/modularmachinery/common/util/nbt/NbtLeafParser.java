package garsavel.modularmachinery.common.util.nbt;

import java.util.regex.Pattern;

/**
 * Turns one scalar token of an NBT pattern into a leaf: a number with an optional comparison
 * prefix and NBT type suffix ({@code ">=3"}, {@code "2b"}, {@code "1.5d"}), a boolean (matched as
 * 1 or 0), or else a case-insensitive regular expression for strings.
 */
public final class NbtLeafParser {
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[bBsSlLfFdD]?");

    private NbtLeafParser() {
    }

    public static NbtPattern parseLeaf(String token) {
        String text = token == null ? "" : token;
        String word = text.trim();
        if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
            return new NbtNumberPattern(NbtComparisonMode.EQUAL, word.equalsIgnoreCase("true") ? 1 : 0, text);
        }
        String numeric = NbtComparisonMode.stripMode(text);
        if (NUMBER.matcher(numeric).matches()) {
            char last = numeric.charAt(numeric.length() - 1);
            String digits = Character.isLetter(last) ? numeric.substring(0, numeric.length() - 1) : numeric;
            return new NbtNumberPattern(NbtComparisonMode.peekMode(text), Double.parseDouble(digits), text);
        }
        return new NbtPatternString(text);
    }
}
