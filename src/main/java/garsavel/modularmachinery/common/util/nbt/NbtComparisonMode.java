/*
 * Five numeric comparison operators, each tied to a text prefix. peekMode and stripMode split
 * pattern text such as ">= 5" into the operator and the remaining number text. test applies the
 * operator with the actual value on the left.
 */
package garsavel.modularmachinery.common.util.nbt;

import org.jetbrains.annotations.Nullable;

public enum NbtComparisonMode {
    LESS("<"),
    LESS_EQUAL("<="),
    EQUAL("="),
    GREATER_EQUAL(">="),
    GREATER(">");

    /**
     * Two-character prefixes are tried first so that ">=" is not read as ">" followed by "=5"; for
     * example "<=3" hits LESS_EQUAL before LESS is tried.
     */
    private static final NbtComparisonMode[] BY_PREFIX_LENGTH = new NbtComparisonMode[]{
            GREATER_EQUAL, LESS_EQUAL, EQUAL, GREATER, LESS
    };

    private final String prefix;

    NbtComparisonMode(String prefix) {
        this.prefix = prefix;
    }

    public String prefix() {
        return this.prefix;
    }

    @Nullable
    public static NbtComparisonMode peekMode(@Nullable String pattern) {
        if (pattern == null) {
            return null;
        }
        String p = pattern.trim();
        for (NbtComparisonMode mode : BY_PREFIX_LENGTH) {
            if (p.startsWith(mode.prefix)) {
                return mode;
            }
        }
        // Text with no operator prefix, such as "7", is treated as an equality test.
        return EQUAL;
    }

    public static String stripMode(@Nullable String pattern) {
        if (pattern == null) {
            return "";
        }
        String p = pattern.trim();
        for (NbtComparisonMode mode : BY_PREFIX_LENGTH) {
            if (p.startsWith(mode.prefix)) {
                return p.substring(mode.prefix.length()).trim();
            }
        }
        return p;
    }

    public boolean test(double patternValue, double actualValue) {
        return switch (this) {
            case LESS -> actualValue < patternValue;
            case LESS_EQUAL -> actualValue <= patternValue;
            case EQUAL -> actualValue == patternValue;
            case GREATER_EQUAL -> actualValue >= patternValue;
            case GREATER -> actualValue > patternValue;
        };
    }
}
