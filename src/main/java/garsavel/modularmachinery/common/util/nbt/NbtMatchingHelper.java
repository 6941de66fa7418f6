/*
 * Static helpers around NbtPattern. They match a pattern against an optional compound tag, compare
 * tags with array contents compared element by element, and build exact-value and any-of patterns
 * as lambdas.
 */
package garsavel.modularmachinery.common.util.nbt;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class NbtMatchingHelper {

    private NbtMatchingHelper() {}

    /**
     * A null pattern accepts everything. A missing tag passes only an empty compound pattern, so
     * {} acts as no requirement while any key requirement fails.
     */
    public static boolean matchNbtCompound(@Nullable NbtPattern pattern, @Nullable CompoundTag stackTag) {
        if (pattern == null) {
            return true;
        }

        if (stackTag == null) {
            return pattern instanceof NbtCompoundPattern compound && compound.isEmpty();
        }

        return pattern.matches(stackTag);
    }

    /**
     * Byte, int and long array tags of the same kind are compared by contents with Arrays.equals;
     * any other pair falls back to equals.
     */
    public static boolean equalArrays(Tag pattern, Tag actual) {
        if (pattern instanceof ByteArrayTag patternBytes && actual instanceof ByteArrayTag actualBytes) {
            return Arrays.equals(patternBytes.m_128227_(), actualBytes.m_128227_());
        } else if (pattern instanceof IntArrayTag patternInts && actual instanceof IntArrayTag actualInts) {
            return Arrays.equals(patternInts.m_128648_(), actualInts.m_128648_());
        } else if (pattern instanceof LongArrayTag patternLongs && actual instanceof LongArrayTag actualLongs) {
            return Arrays.equals(patternLongs.m_128851_(), actualLongs.m_128851_());
        }

        return pattern.equals(actual);
    }

    public static NbtPattern exact(Tag tag) {
        return actual -> {
            if (tag instanceof ByteArrayTag || tag instanceof IntArrayTag || tag instanceof LongArrayTag) {
                return equalArrays(tag, actual);
            }
            return tag.equals(actual);
        };
    }

    public static NbtPattern anyOf(List<NbtPattern> alternatives) {
        // The alternatives are copied once, so later changes to the list are not seen; an empty
        // list yields a pattern that matches nothing.
        List<NbtPattern> copy = List.copyOf(alternatives);
        return actual -> {
            for (NbtPattern alternative : copy) {
                if (alternative.matches(actual)) {
                    return true;
                }
            }
            return false;
        };
    }

}
