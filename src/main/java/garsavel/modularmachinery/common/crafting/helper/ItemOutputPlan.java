/*
 * Decides whether a recipe's item outputs fit the output slots. It does this by simulating every
 * combination of output outcomes across chance rolls and alternative candidates. Each output
 * requirement turns the current set of simulated slot states into a next set. States with
 * identical slot contents are merged, and the search stops at a fixed branch limit. failure
 * returns a localization key when a guaranteed output cannot fit or the search grows too large,
 * and null otherwise.
 */
package garsavel.modularmachinery.common.crafting.helper;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Checks whether item outputs fit into the output slots, exploring a bounded set of branch combinations. */
public final class ItemOutputPlan {
    /** Upper bound on the number of distinct output-space branches tracked at once. */
    private static final int MAX_BRANCHES = 4096;

    private ItemOutputPlan() {}

    /**
     * Compares the handler by identity rather than by equals, to match the identity maps used for
     * the states.
     */
    private record SlotKey(IItemHandler handler, int slot) {
        @Override
        public boolean equals(Object other) {
            return other instanceof SlotKey key && handler == key.handler && slot == key.slot;
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(handler) + slot;
        }
    }

    /**
     * The value a slot holds for comparison: its item, count and tag.
     */
    private record StackKey(Item item, int count, CompoundTag tag) {}

    /**
     * Reduces a state to comparable values so that branches with the same slot contents share one
     * map key.
     */
    private static Map<SlotKey, StackKey> key(IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> state) {
        HashMap<SlotKey, StackKey> result = new HashMap<>();
        state.forEach((handler, slots) -> slots.forEach((slot, stack) ->
                result.put(new SlotKey(handler, slot), new StackKey(stack.m_41720_(), stack.m_41613_(), stack.m_41783_()))));
        return result;
    }

    /**
     * Copies the outer and inner maps so that reservations in one branch don't change another, but
     * the stacks themselves are shared.
     */
    private static IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> copy(IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> source) {
        IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> result = new IdentityHashMap<>();
        source.forEach((handler, slots) -> result.put(handler, new HashMap<>(slots)));
        return result;
    }

    /** Returns a localization key describing why the outputs don't fit, or {@code null}. */
    public static String failure(MachineContext context, List<Requirement> outputs, int parallelism) {
        // The search starts from one state with no reservations.
        ArrayList<IdentityHashMap<IItemHandler, Map<Integer, ItemStack>>> states = new ArrayList<>();
        states.add(new IdentityHashMap<>());

        for (Requirement r : outputs) {
            if (r.getIOType() != IOType.OUTPUT || r.isIgnoreOutputCheck()) continue;
            LinkedHashMap<Map<SlotKey, StackKey>, IdentityHashMap<IItemHandler, Map<Integer, ItemStack>>> next =
                    new LinkedHashMap<>();
            if (r instanceof RequirementItem item && item.isResolvable()) {
                long demand = item.outputAmount(context) *
                        (item.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                for (var state : states) {
                    // A non-guaranteed item may produce nothing, so the state without it stays
                    // possible.
                    if (!item.isGuaranteed()) {
                        next.put(key(state), state);
                    }
                    IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> branch = copy(state);
                    // A guaranteed item that cannot fully fit fails at once; a non-guaranteed one
                    // keeps its branch with whatever part it reserved.
                    if (demand > 0 && item.reserveOutput(context, demand, branch) < demand && item.isGuaranteed()) {
                        return "craftcheck.failure.item.output.space";
                    }
                    next.put(key(branch), branch);
                    if (next.size() > MAX_BRANCHES) return "craftcheck.failure.item.output.combinations";
                }
            } else if (r instanceof RequirementIngredientArray array && array.getChance() > 0) {
                // Candidates with zero weight can never be chosen, so they create no branches.
                List<RequirementIngredientArray.Candidate> alternatives =
                        array.getCandidates().stream().filter(candidate -> candidate.weight() > 0).toList();
                for (var state : states) {
                    // A failed chance roll produces nothing, so the unchanged state stays a possible branch.
                    if (array.getChance() < 1) {
                        next.put(key(state), state);
                    }
                    for (RequirementIngredientArray.Candidate candidate : alternatives) {
                        IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> branch = copy(state);
                        int candidateIndex = array.getCandidates().indexOf(candidate);
                        long demand = array.outputAmount(context, candidateIndex, candidate.maxAmount()) *
                                (array.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                        // A candidate branch is kept only if its whole demand fits.
                        if (demand <= 0 ||
                                array.reserveCandidateOutput(context, candidateIndex, demand, branch) >= demand) {
                            next.put(key(branch), branch);
                        }
                        if (next.size() > MAX_BRANCHES) return "craftcheck.failure.item.output.combinations";
                    }
                }
                // A certain array with no candidate that fits has no possible outcome, so the
                // outputs cannot fit.
                if (next.isEmpty() && array.getChance() >= 1) {
                    return "craftcheck.failure.item.output.space";
                }
            }
            // If no branch came out, the previous states carry on to the next requirement.
            if (!next.isEmpty()) states = new ArrayList<>(next.values());
        }
        return null;
    }
}
