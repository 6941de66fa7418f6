/*
 * Numeric comparison pattern. parse splits text such as "<= 10" into a comparison mode and a
 * double, and matches compares a numeric tag's value against it. Non-numeric tags never match.
 */
package garsavel.modularmachinery.common.util.nbt;

import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class NbtNumberPattern implements NbtPattern {
    private final NbtComparisonMode mode;
    private final double value;
    /**
     * Kept as written so toString returns it unchanged, which RecipeNbt reads back.
     */
    private final String source;

    public NbtNumberPattern(NbtComparisonMode mode, double value, String source) {
        this.mode = mode;
        this.value = value;
        this.source = source;
    }

    public static NbtNumberPattern parse(String pattern) {
        NbtComparisonMode mode = NbtComparisonMode.peekMode(pattern);
        String numeric = NbtComparisonMode.stripMode(pattern);
        try {
            return new NbtNumberPattern(mode, Double.parseDouble(numeric), pattern);
        } catch (NumberFormatException ignored) {
            // Unparseable number text such as "<abc" yields null instead of an exception.
            return null;
        }
    }

    public NbtComparisonMode mode() {
        return this.mode;
    }

    public double value() {
        return this.value;
    }

    @Override
    public boolean matches(Tag actual) {
        return actual instanceof NumericTag numeric && this.mode.test(this.value, numeric.m_7061_());
    }

    @Override
    public String toString() {
        return this.source;
    }

}
