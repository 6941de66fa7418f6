package garsavel.modularmachinery.common.util.nbt;

import net.minecraft.nbt.NumericTag;

/**
 * A numeric comparison
 */
public interface NbtComparableNumber {
    /**
     * Tests if the provided number succeeds the condition.
     * @param number The number to test
     * @return Whether the number tested successfully
     */
    boolean test(NumericTag number);
}
