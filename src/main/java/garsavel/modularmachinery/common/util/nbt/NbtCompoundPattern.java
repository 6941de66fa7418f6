/*
 * Matches a compound tag when every key in the pattern is present in it and its value matches that
 * key's sub-pattern. Extra keys in the tag are ignored, so an empty pattern accepts any compound.
 */
package garsavel.modularmachinery.common.util.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NbtCompoundPattern implements NbtPattern {

    private final Map<String, NbtPattern> keys;

    public NbtCompoundPattern(Map<String, NbtPattern> keys) {
        // Copied so later changes to the caller's map don't reach the pattern, and source key
        // order is kept for toString and keys().
        this.keys = new LinkedHashMap<>(keys);
    }

    public Map<String, NbtPattern> keys() {
        return Collections.unmodifiableMap(this.keys);
    }

    public boolean isEmpty() {
        return this.keys.isEmpty();
    }

    @Override
    public boolean matches(Tag actual) {
        if (actual instanceof CompoundTag tag) {
            for (Map.Entry<String, NbtPattern> entry : this.keys.entrySet()) {
                if (!tag.m_128441_(entry.getKey())) {
                    return false;
                }

                var tagValue = tag.m_128423_(entry.getKey());

                if (tagValue == null || !entry.getValue().matches(tagValue)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.keys.toString();
    }

}
