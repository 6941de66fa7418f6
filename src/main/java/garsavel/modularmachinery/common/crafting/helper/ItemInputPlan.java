/*
 * Plans and then applies, as one transaction, the taking of every item input a recipe needs from a
 * machine's input slots. plan first copies each input slot's stack twice: one copy is the
 * untouched snapshot and the other is the working copy it reduces. It then reserves plain items,
 * then ingredient arrays, then fuel, using simulated extraction only, and stops marking the plan
 * invalid at the first shortfall. execute later checks that every slot still equals the snapshot
 * and only then writes the differences back, by extracting items or by overwriting slots whose
 * stack was replaced.
 */
package garsavel.modularmachinery.common.crafting.helper;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/** One transactional item reservation for the complete item portion of a recipe. */
public final class ItemInputPlan {
    /**
     * Keys a slot by handler and index, so the before and after maps line up entry for entry.
     */
    private record Slot(IItemHandler handler, int index) {}

    /**
     * Snapshot of every input slot at planning time, which execute compares against the live
     * handlers.
     */
    private final Map<Slot, ItemStack> before = new LinkedHashMap<>();
    /**
     * Working copies that the planning steps reduce in place; it has the same keys and iteration
     * order as before.
     */
    private final Map<Slot, ItemStack> after = new LinkedHashMap<>();
    /**
     * Slots whose planned stack is a new stack rather than a smaller one, such as damaged tools or
     * fuel container leftovers, so execute must overwrite them instead of extracting.
     */
    private final Set<Slot> rewritten = new HashSet<>();
    private boolean valid = true;

    private ItemInputPlan() {}

    public boolean valid() {
        return valid;
    }

    public static ItemInputPlan plan(MachineContext context, List<Requirement> requirements, int parallelism, boolean rollChance) {
        // Dropping the selector gathers every input handler, so the snapshot covers all slots that
        // any requirement's own handler subset can use.
        context = context.forSelector(null);
        ItemInputPlan plan = new ItemInputPlan();
        for (IItemHandler handler : context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT)) {
            for (int i = 0; i < handler.getSlots(); i++) {
                Slot slot = new Slot(handler, i);
                // Each map gets its own copy, so reducing the after stack never changes the
                // snapshot.
                plan.before.put(slot, handler.getStackInSlot(i).m_41777_());
                plan.after.put(slot, handler.getStackInSlot(i).m_41777_());
            }
        }
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementItem item) || item.getIOType() != IOType.INPUT) continue;
            // A chance roll applies here only to non-guaranteed items that consume durability;
            // other items are always reserved.
            if (rollChance && item.getConsumeDurability() > 0 && !item.isGuaranteed()) {
                float roll = ThreadLocalRandom.current().nextFloat();
                if (roll >= item.getChance()) continue;
            }
            // The amount scales with parallelism unless the item opts out, so 3 items at
            // parallelism 4 reserve 12, and a parallelism of 0 or less counts as 1.
            long remaining = item.inputAmount(context) * (item.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
            if (!plan.take(item, remaining, handlers(context, item))) {
                plan.valid = false;
                return plan;
            }
        }
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementIngredientArray array)
                    || array.getIOType() != IOType.INPUT
                    || (array instanceof RequirementCatalyst catalyst && !catalyst.isActive())) {
                continue;
            }
            if (rollChance && ThreadLocalRandom.current().nextFloat() >= array.getChance()) continue;
            // For arrays, remaining counts whole recipe copies, not items, and the candidates are
            // tried in order until the copies are covered.
            long remaining = array.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism);
            Set<IItemHandler> allowed = handlers(context, array);
            for (int candidateIndex = 0; candidateIndex < array.getCandidates().size(); candidateIndex++) {
                RequirementIngredientArray.Candidate candidate = array.getCandidates().get(candidateIndex);
                RequirementItem item = candidate.item();
                int amount = rollChance ? candidate.rollAmount(Boolean.getBoolean("modularmachinery.selfTest")) : candidate.maxAmount();
                long modifiedAmount = array.inputAmount(context, candidateIndex, amount);
                if (remaining <= 0) break;
                // A candidate that asks for nothing satisfies all remaining copies at once.
                if (amount == 0 || modifiedAmount <= 0) {
                    remaining = 0;
                    break;
                }
                long available = 0;
                // Availability sums, over allowed matching slots, the smaller of the planned count
                // and what a simulated extraction would release.
                for (Map.Entry<Slot, ItemStack> entry : plan.after.entrySet()) {
                    if (!allowed.contains(entry.getKey().handler())) continue;
                    if (!array.matchesCandidate(context, candidateIndex, entry.getValue())) continue;
                    Slot slot = entry.getKey();
                    int capacity = Math.min(entry.getValue().m_41613_(),
                            slot.handler().extractItem(slot.index(), entry.getValue().m_41613_(), true).m_41613_());
                    available += capacity;
                }
                // Only whole copies are taken, so with 4 copies left, 10 items available and 3 per
                // copy, 3 copies use 9 items and 1 copy falls to the next candidate.
                long copies = Math.min(remaining, available / modifiedAmount);
                if (!plan.take(item, copies * modifiedAmount, allowed, array, candidateIndex, context)) {
                    plan.valid = false;
                    return plan;
                }
                remaining -= copies;
            }
            // Running out of candidates with copies still owed makes the whole plan fail.
            if (remaining > 0) {
                plan.valid = false;
                return plan;
            }
        }
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementFuel fuel)) continue;
            if (rollChance && ThreadLocalRandom.current().nextFloat() >= fuel.getChance()) continue;
            // Fuel demand is burn time, scaled by parallelism in the same way as item counts.
            long time = (long) fuel.getTime() * (fuel.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
            if (!plan.takeFuel(fuel, time, handlers(context, fuel))) {
                plan.valid = false;
                return plan;
            }
        }
        return plan;
    }

    /**
     * True when any requirement needs this transactional path: fuel, an active item input array,
     * or an item input that uses durability, a selector tag or item modifiers.
     */
    public static boolean requiresPlan(List<Requirement> requirements) {
        return requirements.stream().anyMatch(r ->
                r instanceof RequirementFuel ||
                (r instanceof RequirementIngredientArray array && array.getIOType() == IOType.INPUT &&
                        (!(array instanceof RequirementCatalyst catalyst) || catalyst.isActive())) ||
                (r instanceof RequirementItem item && item.getIOType() == IOType.INPUT &&
                        (item.getConsumeDurability() > 0 || item.getSelectorTag() != null || item.hasItemModifiers())));
    }

    private static Set<IItemHandler> handlers(MachineContext context, Requirement requirement) {
        // The set compares handlers by identity, so two handlers that are equal but distinct stay
        // separate.
        Set<IItemHandler> allowed = Collections.newSetFromMap(new IdentityHashMap<>());
        allowed.addAll(context.forSelector(requirement.getSelectorTag())
                .capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT));
        return allowed;
    }

    /**
     * Takes fuel items until their summed burn time covers the demand, so the last item may
     * overshoot it.
     */
    private boolean takeFuel(RequirementFuel fuel, long remaining, Set<IItemHandler> allowed) {
        for (Map.Entry<Slot, ItemStack> entry : after.entrySet()) {
            if (remaining <= 0) break;
            Slot slot = entry.getKey();
            if (!allowed.contains(slot.handler())) continue;
            ItemStack stack = entry.getValue();
            int burn = RequirementFuel.burnTime(stack);
            if (burn <= 0 || !fuel.getNbt().matches(stack.m_41783_())) continue;
            ItemStack remainder = stack.getCraftingRemainingItem();
            if (!remainder.m_41619_()) {
                // An item that leaves a remainder is only burned when it is alone in a modifiable
                // slot, because the slot is later overwritten with that remainder.
                if (stack.m_41613_() != 1 || !(slot.handler() instanceof IItemHandlerModifiable)) continue;
                ItemStack singleInput = slot.handler().extractItem(slot.index(), 1, true);
                if (singleInput.m_41613_() == 1) {
                    entry.setValue(remainder.m_41777_());
                    rewritten.add(slot);
                    remaining -= burn;
                }
                continue;
            }
            // Ceiling division picks the fewest items needed, so 500 ticks at 200 per item
            // requests 3 items, capped by the stack's count.
            int requested = (int) Math.min(stack.m_41613_(), (remaining + burn - 1) / burn);
            int take = Math.min(requested, slot.handler().extractItem(slot.index(), requested, true).m_41613_());
            stack.m_41774_(take);
            remaining -= (long) take * burn;
        }
        return remaining <= 0;
    }

    private boolean take(RequirementItem item, long remaining, Set<IItemHandler> allowed) {
        return take(item, remaining, allowed, null, -1, null);
    }

    /**
     * With an array, matching uses that array's candidate test; otherwise it uses the item's own
     * test, and the context is only read on the array path.
     */
    private boolean take(RequirementItem item, long remaining, Set<IItemHandler> allowed, RequirementIngredientArray array, int candidateIndex, MachineContext context) {
        for (Map.Entry<Slot, ItemStack> entry : after.entrySet()) {
            if (remaining <= 0) break;
            Slot slot = entry.getKey();
            if (!allowed.contains(slot.handler())) continue;
            ItemStack stack = entry.getValue();
            boolean matches = array != null
                    ? array.matchesCandidate(context, candidateIndex, stack)
                    : item.matches(context, stack);
            if (!matches) continue;
            // A durability item is not removed but worn down, which needs a modifiable slot so
            // execute can overwrite it.
            if (item.getConsumeDurability() > 0) {
                if (!(slot.handler() instanceof IItemHandlerModifiable)) continue;
                long uses = Math.min(remaining, availableUses(stack, item.getConsumeDurability()));
                if (uses == 0) continue;
                entry.setValue(applyUses(stack, uses, item.getConsumeDurability()));
                rewritten.add(slot);
                remaining -= uses;
            } else {
                // Count items are capped both by the planned stack and by a simulated extraction,
                // so slots that refuse extraction contribute nothing.
                int requested = (int) Math.min(remaining, stack.m_41613_());
                int take = Math.min(requested, slot.handler().extractItem(slot.index(), requested, true).m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        return remaining == 0;
    }

    /**
     * Returns false without writing if the plan is invalid or any slot changed since planning;
     * otherwise it applies every planned change.
     */
    public boolean execute() {
        if (!valid) return false;
        for (Map.Entry<Slot, ItemStack> entry : before.entrySet()) {
            Slot slot = entry.getKey();
            if (!ItemStack.m_41728_(entry.getValue(), slot.handler().getStackInSlot(slot.index()))) return false;
        }
        for (Map.Entry<Slot, ItemStack> entry : after.entrySet()) {
            Slot slot = entry.getKey();
            // Slots the plan left unchanged are skipped.
            if (ItemStack.m_41728_(before.get(slot), entry.getValue())) continue;
            if (rewritten.contains(slot)) {
                ((IItemHandlerModifiable) slot.handler()).setStackInSlot(slot.index(), entry.getValue().m_41777_());
            } else {
                // The amount to extract is the count the plan removed from the snapshot.
                int take = before.get(slot).m_41613_() - entry.getValue().m_41613_();
                if (slot.handler().extractItem(slot.index(), take, false).m_41613_() != take) return false;
            }
        }
        return true;
    }

    /**
     * Counts the uses left in a damageable stack: the top item gives ceil(remaining durability /
     * cost), at least 1, and each further item gives ceil(max durability / cost); max 100, damage
     * 30, cost 25, count 2 gives 3 + 4 = 7.
     */
    public static long availableUses(ItemStack stack, int damagePerUse) {
        if (stack.m_41619_() || !stack.m_41763_() || stack.m_41776_() <= 0 || damagePerUse <= 0) return 0;
        long first = Math.max(1, ((long) stack.m_41776_() - stack.m_41773_() + damagePerUse - 1) / damagePerUse);
        long fresh = ((long) stack.m_41776_() + damagePerUse - 1) / damagePerUse;
        return first + (stack.m_41613_() - 1L) * fresh;
    }

    /**
     * Applies uses to a copy, so the planned stack is never changed in place.
     */
    private static ItemStack applyUses(ItemStack original, long uses, int damagePerUse) {
        ItemStack stack = original.m_41777_();
        long first = Math.max(1, ((long) stack.m_41776_() - stack.m_41773_() + damagePerUse - 1) / damagePerUse);
        // Uses that stay within the top item only add damage to it.
        if (uses < first) {
            stack.m_41721_((int) (stack.m_41773_() + uses * damagePerUse));
            return stack;
        }
        uses -= first;
        long fresh = ((long) stack.m_41776_() + damagePerUse - 1) / damagePerUse;
        // The top item breaks, and then one more item breaks per full set of fresh uses; with
        // count 3, first 3, fresh 4 and 5 uses, 2 remain, so 1 item breaks and the next one takes
        // 2 × 25 = 50 damage.
        long broken = 1 + uses / fresh;
        // If every item in the stack breaks, the slot becomes empty.
        if (broken >= stack.m_41613_()) return ItemStack.f_41583_;
        stack.m_41774_((int) broken);
        stack.m_41721_((int) (uses % fresh * damagePerUse));
        return stack;
    }
}
