package garsavel.modularmachinery.common.util.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Unordered match: each entry must claim its own element of the list. Extra list elements are
 * allowed.
 */
public final class NbtListPattern implements NbtPattern {
    private final List<NbtPattern> entries;

    public NbtListPattern(List<NbtPattern> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public List<NbtPattern> entries() {
        return Collections.unmodifiableList(this.entries);
    }

    @Override
    public boolean matches(Tag actual) {
        if (actual instanceof ListTag list) {
            // Checked before the empty-list test, so an empty pattern also matches an empty list.
            if (this.entries.isEmpty()) {
                return true;
            }
            if (list.isEmpty()) {
                return false;
            }

            // Working copy so an element claimed by one entry cannot serve a later one, e.g.
            // pattern [1,1] fails against list [1].
            List<Tag> remaining = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                remaining.add(list.get(i));
            }

            for (NbtPattern entry : this.entries) {
                boolean matched = false;
                for (int i = 0; i < remaining.size(); i++) {
                    // Entries are tried in pattern order and take the first element they match. No
                    // other pairing is tried.
                    if (entry.matches(remaining.get(i))) {
                        remaining.remove(i);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }

}
