/*
 * Matches a list tag when each entry pattern can be paired with its own distinct element that it
 * matches; element order and extra elements don't matter. matches places entries one at a time
 * through tryAssign, which runs an augmenting-path search that may move earlier entries to other
 * elements.
 */
package garsavel.modularmachinery.common.util.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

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
            // An empty pattern accepts any list, including an empty one.
            if (this.entries.isEmpty()) {
                return true;
            }
            if (list.isEmpty()) {
                return false;
            }

            // Each element serves at most one entry, e.g. pattern [1,1] fails against list [1].
            List<Tag> remaining = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                remaining.add(list.get(i));
            }

            // owner[i] is the index of the entry that currently claims element i, or -1.
            int[] owner = new int[remaining.size()];
            Arrays.fill(owner, -1);
            for (int e = 0; e < this.entries.size(); e++) {
                // An earlier entry may be moved to another element it matches to free one for this entry.
                boolean matched = this.tryAssign(e, remaining, owner, new boolean[remaining.size()]);

                if (!matched) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Recursive augmenting step: seen stops one element from being tried twice in a single search.
     * Element i goes to entry e if it is free or if its current owner can be moved to another
     * element. For example, with entries [>0, =1] and list [1, 5], entry 0 first takes 1. Entry 1
     * then needs 1, so entry 0 is moved to 5.
     */
    private boolean tryAssign(int e, List<Tag> remaining, int[] owner, boolean[] seen) {
        for (int i = 0; i < remaining.size(); i++) {
            if (!seen[i] && this.entries.get(e).matches(remaining.get(i))) {
                seen[i] = true;
                if (owner[i] < 0 || this.tryAssign(owner[i], remaining, owner, seen)) {
                    owner[i] = e;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }

}
