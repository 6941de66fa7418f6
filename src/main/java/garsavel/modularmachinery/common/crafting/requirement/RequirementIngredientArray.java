/*
 * Defines a requirement satisfied by any one of several item candidates, each with an amount range
 * and a weight. As an input it is checked through ItemInputPlan. As an output it picks a weighted
 * candidate, chosen among those whose worst-case amount fits the output handlers, and measures
 * room with simulated inserts. Per-candidate checkers and modifiers are kept in maps keyed by
 * candidate index, so indexes must match the order of the candidates list. Stack building, amount
 * counting, spare-room counting and reservation all go through the modifier chain first, so
 * modifiers shape the item and count that is actually checked.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.ItemRequirementChecker;
import garsavel.modularmachinery.common.crafting.ItemRequirementModifier;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public class RequirementIngredientArray extends SelectorRequirement implements Requirement.Parallelizable {

    public record Candidate(RequirementItem item, int minAmount, int maxAmount, float weight) {
        public Candidate {
            if (item == null || minAmount < 0 || maxAmount < minAmount || !Float.isFinite(weight) || weight < 0F)
                throw new IllegalArgumentException("Invalid ingredient-array candidate");
        }
        /**
         * Draws uniformly from [minAmount, maxAmount]. For 2..5, nextLong(4) yields 0..3, which
         * gives 2..5. Self-test always yields minAmount, and the long arithmetic avoids overflow
         * for wide ranges.
         */
        public int rollAmount(boolean selfTest) { return minAmount == maxAmount ? minAmount : amountAt(selfTest ? 0L : ThreadLocalRandom.current().nextLong((long)maxAmount-minAmount+1L)); }
        public int amountAt(long offset) { if (offset < 0L || offset > (long)maxAmount-minAmount) throw new IllegalArgumentException("Amount offset outside range"); return (int)(minAmount + offset); }
        /**
         * Untagged candidates output themselves. If the tag manager is absent or the tag is empty,
         * the tagged item is returned unchanged.
         */
        public RequirementItem outputItem() {
            if (item.getTag() == null) return item;
            // tagged candidates output the tag member with the lowest registry name
            var manager = ForgeRegistries.ITEMS.tags();
            var selected = manager == null ? null : manager.getTag(item.getTag()).stream().min(Comparator.comparing(i -> ForgeRegistries.ITEMS.getKey(i).toString())).orElse(null);
            return selected == null ? item : new RequirementItem(IOType.OUTPUT, ForgeRegistries.ITEMS.getKey(selected).toString(), item.getAmount()).withNbt(item.getNbt());
        }
    }
    private final List<Candidate> candidates;
    private final List<RequirementItem> ingredients;
    private final float chance;
    private boolean unaffected;
    private int parallelism = 1;
    /**
     * Each index holds one checker, with later puts replacing earlier ones, but modifiers
     * accumulate per index and run in insertion order.
     */
    private final Map<Integer, ItemRequirementChecker> candidateCheckers = new HashMap<>();
    private final Map<Integer, List<ItemRequirementModifier>> candidateModifiers = new HashMap<>();

    public RequirementIngredientArray(List<RequirementItem> ingredients, float chance) {
        // Each plain ingredient becomes an input candidate with a fixed amount and weight 1.
        this(ingredients.stream().map(i -> new Candidate(i, i.getAmount(), i.getAmount(), 1F)).toList(), chance, IOType.INPUT);
    }
    public RequirementIngredientArray(List<Candidate> candidates, float chance, IOType io) {
        // Every candidate must share the given IO type and consume no durability, which is why
        // getIOType can read only the first candidate.
        if (candidates.isEmpty() || candidates.stream().anyMatch(c -> c.item().getIOType() != io || c.item().getConsumeDurability() != 0)) throw new IllegalArgumentException("Ingredient array requires ordinary item candidates");
        if (!Float.isFinite(chance) || chance < 0F || chance > 1F) throw new IllegalArgumentException("Invalid ingredient array chance");
        // An output that can fire needs some positive weight, or select would have nothing to
        // pick.
        if (io == IOType.OUTPUT && chance > 0F && candidates.stream().noneMatch(c -> c.weight() > 0F)) throw new IllegalArgumentException("Random output requires a positive total weight");
        this.candidates = List.copyOf(candidates); this.ingredients = this.candidates.stream().map(Candidate::item).toList(); this.chance = chance;
    }
    public List<Candidate> getCandidates() { return candidates; }
    public void setCandidateChecker(int index, ItemRequirementChecker checker) { if (index >= 0 && index < candidates.size() && checker != null) candidateCheckers.put(index, checker); }
    public void addCandidateModifier(int index, ItemRequirementModifier modifier) {
        if (index >= 0 && index < candidates.size() && modifier != null) candidateModifiers.computeIfAbsent(index, ignored -> new ArrayList<>()).add(modifier);
    }
    public boolean matchesCandidate(MachineContext context, int index, ItemStack stack) {
        if (index < 0 || index >= candidates.size()) return false;
        Candidate candidate = candidates.get(index);
        ItemStack required = modifiedCandidateInputStack(context, index, candidate.item().getAmount());
        // If the modified stack fails the m_41619_ test, the candidate's own matching is used.
        // Otherwise the item must be the same, and when the required stack has m_41783_ data,
        // m_150942_ must also hold.
        boolean baseMatch = required.m_41619_()
                ? candidate.item().matches(context, stack)
                : required.m_41720_() == stack.m_41720_() && (required.m_41783_() == null || ItemStack.m_150942_(required, stack));
        if (!baseMatch) return false;
        var checker = candidateCheckers.get(index);
        if (checker == null) return true;
        try {
            var controllerEntity = context == null || context.getLevel() == null ? null : context.getLevel().m_7702_(context.getControllerPos());
            // The checker gets a copy, so it cannot alter the inspected stack. Any throwable is
            // logged and counts as no match.
            return checker.test(controllerEntity instanceof TileController controller ? controller : null, stack.m_41777_());
        } catch (Throwable failure) {
            Modularmachinery.LOG.warn("[MMCE] ingredient-array checker failed", failure);
            return false;
        }
    }
    public ItemStack modifiedCandidateInputStack(MachineContext context, int index, int amount) {
        if (index < 0 || index >= candidates.size()) return ItemStack.f_41583_;
        ItemStack base = candidates.get(index).item().asStack();
        if (base.m_41619_()) return base;
        // The count is raised to at least 1 before the modifiers run.
        base.m_41764_(Math.max(1, amount));
        return applyCandidateModifiers(context, index, base);
    }
    public ItemStack modifiedCandidateOutputStack(MachineContext context, int index, ItemStack base) {
        if (base == null || base.m_41619_()) return ItemStack.f_41583_;
        base = base.m_255036_(1);
        return applyCandidateModifiers(context, index, base);
    }
    public ItemStack modifiedCandidateStack(MachineContext context, int index, ItemStack base) { return modifiedCandidateOutputStack(context, index, base); }
    /**
     * Each modifier receives a copy of the previous result, and a null return keeps that previous
     * result. One failing modifier aborts the whole chain with f_41583_ instead of passing on a
     * half-modified stack.
     */
    private ItemStack applyCandidateModifiers(MachineContext context, int index, ItemStack base) {
        var modifiers = candidateModifiers.get(index);
        if (modifiers == null || modifiers.isEmpty() || base.m_41619_()) return base;
        var controllerEntity = context == null || context.getLevel() == null ? null : context.getLevel().m_7702_(context.getControllerPos());
        var controller = controllerEntity instanceof TileController tile ? tile : null;
        ItemStack result = base.m_41777_();
        for (var modifier : modifiers) {
            try {
                ItemStack next = modifier.apply(controller, result.m_41777_());
                if (next != null) result = next.m_41777_();
            } catch (Throwable failure) {
                Modularmachinery.LOG.warn("[MMCE] ingredient-array modifier failed", failure);
                return ItemStack.f_41583_;
            }
        }
        return result;
    }
    public long inputAmount(MachineContext context, int index, int requestedAmount) {
        // Tagged candidates skip the modifiers and use the requested amount directly, floored at
        // 0.
        if (index >= 0 && index < candidates.size() && candidates.get(index).item().getTag() != null) return Math.max(0, requestedAmount);
        ItemStack stack = modifiedCandidateInputStack(context, index, requestedAmount);
        return stack.m_41619_() || stack.m_41613_() <= 0 ? 0L : stack.m_41613_();
    }
    public long outputAmount(MachineContext context, int index, int requestedAmount) {
        ItemStack stack = modifiedCandidateOutputStack(context, index, candidates.get(index).outputItem().asStack());
        // The modified stack's count is a per-unit multiplier: a modifier yielding 3 per unit with
        // 4 requested gives 12.
        return stack.m_41619_() || stack.m_41613_() <= 0 ? 0L : (long)requestedAmount * stack.m_41613_();
    }
    public long countCandidateSpareRoom(MachineContext context, int index) {
        if (index < 0 || index >= candidates.size()) return 0L;
        ItemStack stack = modifiedCandidateOutputStack(context, index, candidates.get(index).outputItem().asStack());
        if (stack.m_41619_()) return 0L;
        long total = 0L;
        for (var handler : context.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT))
            for (int slot = 0; slot < handler.getSlots(); slot++) { ItemStack remainder = handler.insertItem(slot, stack.m_255036_(Integer.MAX_VALUE), true); total += Integer.MAX_VALUE - remainder.m_41613_(); }
        return total;
    }
    /**
     * Previous reservations in the shared map are respected: slots already reserved with a
     * different stack are skipped. The offer includes the prior amount so that the simulated
     * insert models the combined load. For example, prior 10, remaining 20, offer 30, rest 5 gives
     * take min(20, 30-5-10)=15, so the slot becomes 25 and 5 remain.
     */
    public long reserveCandidateOutput(MachineContext context, int index, long demand, IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> reserved) {
        if (index < 0 || index >= candidates.size() || demand <= 0L) return 0L;
        ItemStack product = modifiedCandidateOutputStack(context, index, candidates.get(index).outputItem().asStack());
        if (product.m_41619_()) return 0L;
        long remaining = demand;
        var staged = new IdentityHashMap<IItemHandler, Map<Integer, ItemStack>>();
        for (var handler : context.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT)) {
            var existing = reserved.getOrDefault(handler, Map.of());
            var changed = new HashMap<Integer, ItemStack>();
            for (int slot = 0; slot < handler.getSlots() && remaining > 0L; slot++) {
                ItemStack prior = existing.getOrDefault(slot, ItemStack.f_41583_);
                if (!prior.m_41619_() && !ItemStack.m_150942_(prior, product)) continue;
                int offer = (int)Math.min(Integer.MAX_VALUE, remaining + prior.m_41613_());
                ItemStack rest = handler.insertItem(slot, product.m_255036_(offer), true);
                long take = Math.min(remaining, Math.max(0L, (long)offer - rest.m_41613_() - prior.m_41613_()));
                if (take <= 0L) continue;
                changed.put(slot, product.m_255036_(prior.m_41613_() + (int)take));
                remaining -= take;
            }
            if (!changed.isEmpty()) staged.computeIfAbsent(handler, ignored -> new HashMap<>()).putAll(changed);
        }
        // reservations are only committed when the whole demand fits
        if (remaining == 0L) staged.forEach((handler, slots) -> reserved.computeIfAbsent(handler, ignored -> new HashMap<>()).putAll(slots));
        return demand - remaining;
    }
    public List<RequirementItem> getIngredients() { return ingredients; }
    public float getChance() { return chance; }
    @Override public IOType getIOType() { return candidates.get(0).item().getIOType(); }
    @Override public String typeId() { return "modularmachinery:ingredient_array_input"; }

    @Override
    public boolean canStart(MachineContext context) {
        if (getIOType() == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        if (getIOType() == IOType.OUTPUT) return canEmit(context, 1);
        return ItemInputPlan.plan(context, List.of(this), 1, false).valid();
    }

    @Override
    public int getMaxParallelism(MachineContext context, int maximum, List<Requirement> siblings) {
        // With output checks ignored, maximum is returned as given, without the clamp to 0 that
        // the search applies.
        if (getIOType() == IOType.OUTPUT && isIgnoreOutputCheck()) return maximum;
        ArrayList<Requirement> inputs = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!inputs.contains(this)) inputs.add(this);
        // binary search for the largest parallelism that can still be satisfied
        int low = 0, high = Math.max(0, maximum);
        while (low < high) {
            int mid = low + (int)(((long)high - low + 1L) / 2L);
            boolean ok = getIOType() == IOType.OUTPUT
                    ? MachineTicker.outputAllocationFailure(context, inputs, mid) == null
                    : ItemInputPlan.plan(context, inputs, mid, false).valid();
            if (ok) low = mid; else high = mid - 1;
        }
        return low;
    }

    @Override
    public int getParallelism() { return parallelism; }
    @Override
    public void setParallelism(int value) { if (!unaffected) parallelism = value; }
    @Override
    public boolean isParallelizeUnaffected() { return unaffected; }
    @Override
    public void setParallelizeUnaffected(boolean value) { unaffected = value; if (value) parallelism = 1; }
    @Override
    public Requirement scaled(float value, int operation, IOType io, boolean affectChance) {
        if (io != null && io != getIOType()) return this;
        // With affectChance, the weights (clamped to [0, Float.MAX_VALUE]) and the chance are
        // scaled. Otherwise the items and amount bounds are scaled, and min/max are taken again so
        // the bounds stay ordered if the operation reverses them.
        List<Candidate> scaled = affectChance
                ? candidates.stream().map(c -> new Candidate(c.item(), c.minAmount(), c.maxAmount(), Math.max(0F, Math.min(Float.MAX_VALUE, Requirement.apply(c.weight(), value, operation))))).toList()
                : candidates.stream().map(c -> new Candidate((RequirementItem)c.item().scaled(value, operation, io, false), Math.min(scale(c.minAmount(), value, operation), scale(c.maxAmount(), value, operation)), Math.max(scale(c.minAmount(), value, operation), scale(c.maxAmount(), value, operation)), c.weight())).toList();
        RequirementIngredientArray copy = new RequirementIngredientArray(scaled, affectChance ? Math.max(0F, Math.min(1F, Requirement.apply(chance, value, operation))) : chance, getIOType());
        copy.setParallelizeUnaffected(unaffected);
        copy.setParallelism(parallelism);
        // Checkers are shared as objects, while each modifier list is copied, so adding modifiers
        // to the copy leaves this instance unchanged.
        copy.candidateCheckers.putAll(candidateCheckers);
        candidateModifiers.forEach((index, values) -> copy.candidateModifiers.put(index, new ArrayList<>(values)));
        return copySelectorTo(copy);
    }
    @Override public String describe() { return "Any complete input from " + ingredients.stream().map(RequirementItem::describe).toList(); }
    private static int scale(int amount, float value, int operation) { return Math.max(0, Math.round(Requirement.apply(amount, value, operation))); }

    /**
     * The unit roll is stretched over the total weight and weights are subtracted in order. For
     * weights 1 and 3, a roll of 0.5 becomes 2, then 1 after the first candidate and -2 after the
     * second, so the second is chosen. A zero total returns null.
     */
    public Candidate select(double unitRoll) {
        if (!Double.isFinite(unitRoll) || unitRoll<0D || unitRoll>=1D) throw new IllegalArgumentException("Roll must be in [0,1)");
        double total=0D; for(Candidate c:candidates) total+=c.weight(); if(total<=0D) return null;
        // If rounding leaves the roll non-negative, the last positive-weight candidate is
        // returned.
        double roll=unitRoll*total; for(Candidate c:candidates) if((roll-=c.weight())<0D) return c; return candidates.stream().filter(c->c.weight()>0F).reduce((a,b)->b).orElse(null);
    }
    /**
     * The modularmachinery.selfTest system property forces roll 0, which picks the first candidate
     * with positive weight.
     */
    public Candidate chooseCandidate() { double roll=Boolean.getBoolean("modularmachinery.selfTest")?0D:ThreadLocalRandom.current().nextDouble(); return select(roll); }
    public Candidate chooseCandidate(MachineContext context, int parallelism) {
        if (getIOType() == IOType.OUTPUT && isIgnoreOutputCheck()) return chooseCandidate();
        // Only candidates with positive weight whose spare room covers maxAmount times the
        // parallelism are kept; unaffected arrays count a parallelism of 1.
        List<Candidate> fitting = IntStream.range(0, candidates.size()).filter(i -> candidates.get(i).weight() > 0F && countCandidateSpareRoom(context, i) >= outputAmount(context, i, candidates.get(i).maxAmount()) * (unaffected ? 1 : Math.max(1, parallelism))).mapToObj(candidates::get).toList();
        if (fitting.isEmpty()) return null;
        double total = fitting.stream().mapToDouble(Candidate::weight).sum();
        double roll = Boolean.getBoolean("modularmachinery.selfTest") ? 0D : ThreadLocalRandom.current().nextDouble() * total;
        for (Candidate c : fitting) if ((roll -= c.weight()) < 0D) return c;
        // The fallback covers floating rounding in the subtraction loop.
        return fitting.get(fitting.size()-1);
    }
    @Override
    public boolean canEmit(MachineContext context, int parallelism) {
        if (getIOType() == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        if (getIOType() != IOType.OUTPUT) return canStart(context);
        // A zero chance never emits, so nothing needs room.
        if (chance <= 0F) return true;
        // Every positive-weight candidate must fit its worst case, which is stricter than
        // chooseCandidate, where a single fitting candidate is enough.
        return IntStream.range(0,candidates.size()).filter(i->candidates.get(i).weight()>0F).allMatch(i->countCandidateSpareRoom(context,i)>=outputAmount(context,i,candidates.get(i).maxAmount())*(unaffected?1:Math.max(1,parallelism)));
    }
}
