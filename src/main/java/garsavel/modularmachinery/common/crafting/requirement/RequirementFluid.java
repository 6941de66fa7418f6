/*
 * Describes a fluid input or output, with the fluid looked up once from a registry id and an
 * optional NBT matcher. Inputs are checked, sized and drained through FluidInputPlan. Outputs are
 * checked against a simulated fill of the selected internal fluid outputs. When several outputs
 * are tested together, a shared reservation table stops two of them from counting the same tank
 * room twice. getMaxParallelism binary-searches the largest copy count those checks accept.
 * consume and produce then move amount times parallelism, with outputs subject to a chance roll.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** A fluid requirement. The fluid is resolved ONCE at construction from the registry
 *  ({@code fluid:<registry_id>} or a bare registry id). */
public final class RequirementFluid extends SelectorRequirement implements Requirement.Parallelizable {

    /** NBT matcher for scripted recipes. */
    private RecipeNbt nbt = RecipeNbt.EMPTY;

    /**
     * Mutates and returns this so it can be chained after a constructor, as scaled does to carry
     * the matcher over.
     */
    public RequirementFluid withNbt(RecipeNbt nbt) { this.nbt = nbt; return this; }

    public RecipeNbt getNbt() { return nbt; }

    /**
     * The fluid is compared by identity with the resolved registry entry, and the stack's tag must
     * satisfy the NBT matcher.
     */
    public boolean matches(net.minecraftforge.fluids.FluidStack fluid) {
        return !fluid.isEmpty()
                && fluid.getFluid() == resolved
                && nbt.matches(fluid.getTag());
    }

    public net.minecraftforge.fluids.FluidStack asStack(int amount) {
        // Unresolved requirements yield an empty stack rather than one built around a null fluid;
        // resolved ones carry the matcher's output tag.
        if (resolved == null) return net.minecraftforge.fluids.FluidStack.EMPTY;
        return new net.minecraftforge.fluids.FluidStack(resolved, amount, nbt.output());
    }

    /** Stack with the matcher NBT as DISPLAY tag — for tooltips and JEI. */
    public net.minecraftforge.fluids.FluidStack asDisplayStack() {
        net.minecraftforge.fluids.FluidStack stack = asStack();
        if (!stack.isEmpty()) {
            stack.setTag(nbt.display());
        }
        return stack;
    }

    /** Drains only a tank that currently holds this requirement's exact fluid and NBT. */
    private net.minecraftforge.fluids.FluidStack drainMatching(
            garsavel.modularmachinery.common.tiles.base.TileFluidTank tile, int amount,
            net.minecraftforge.fluids.capability.IFluidHandler.FluidAction action) {
        // A tank holding a different fluid or a non-matching tag returns EMPTY without being
        // touched. The drain request copies the tank's own fluid and tag with the requested
        // amount.
        net.minecraftforge.fluids.FluidStack current = tile.getTank().getFluid();
        if (!matches(current)) {
            return net.minecraftforge.fluids.FluidStack.EMPTY;
        }
        return tile.consumeInternal(new net.minecraftforge.fluids.FluidStack(current, amount), action);
    }

    /** Debug: deterministic chance result under a self-test launch. */
    private static final boolean TRACE_SELFTEST = Boolean.getBoolean("modularmachinery.selfTest");

    private final int amount;
    private int parallelism = 1;
    private boolean parallelizeUnaffected = false;

    /** Nullable. Null = the id was unparsable or not registered at construction. */
    private final Fluid resolved;
    private final String rawId;
    /**
     * Explains why resolved is null; stays null when the lookup succeeds.
     */
    private final String resolutionNote;
    private final float chance;

    public RequirementFluid(IOType ioType, String fluidId, int amount) {
        this(ioType, fluidId, amount, 1.0f);
    }

    public RequirementFluid(IOType ioType, String fluidId, int amount, float chance) {
        this.ioType = ioType;
        // rawId is never null, so describe and scaled can reuse it directly.
        this.rawId = fluidId == null ? "" : fluidId;
        this.amount = amount;
        // Clamped into [0, 1]: 1.5 becomes 1 (guaranteed) and -0.2 becomes 0.
        this.chance = Math.max(0f, Math.min(1f, chance));

        String lookup = this.rawId;
        // "fluid:minecraft:water" and "minecraft:water" resolve to the same lookup.
        if (lookup.startsWith("fluid:")) lookup = lookup.substring("fluid:".length());

        Fluid found = null;
        String note = null;
        // A null parse result is reported as an invalid location. A registry result that is null
        // or equal to Fluids.f_76191_ is reported as unregistered and leaves resolved null.
        ResourceLocation loc = ResourceLocation.m_135820_(lookup);
        if (loc != null) {
            found = ForgeRegistries.FLUIDS.getValue(loc);
            if (found == null || found == Fluids.f_76191_) {
                note = "no fluid registered as '" + lookup + "'";
                found = null;
            }
        } else {
            note = "'" + lookup + "' is not a valid resource location";
        }
        this.resolved = found;
        this.resolutionNote = note;
    }

    public float getChance() {
        return chance;
    }

    public boolean isGuaranteed() {
        return chance >= 1.0f;
    }

    private final IOType ioType;

    @Override
    public IOType getIOType() {
        return ioType;
    }

    public String getRawId() {
        return rawId;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isResolvable() {
        return resolved != null;
    }

    public String getResolutionNote() {
        return resolutionNote;
    }

    public FluidStack asStack() {
        return asStack(amount);
    }

    @Override
    public int getMaxParallelism(garsavel.modularmachinery.common.machine.MachineContext ctx,
                                 int limit, java.util.List<Requirement> sibling) {
        // Inputs binary-search the largest count in [0, limit] that FluidInputPlan accepts for all
        // siblings plus this one. mid rounds up so lo always advances, and long arithmetic keeps
        // hi near Integer.MAX_VALUE from overflowing. Example with limit 8 and plans valid up to
        // 5: mid 4 is valid (lo 4), mid 6 fails (hi 5), mid 5 is valid (lo 5), so the result is 5.
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return limit;
        if (ioType == IOType.INPUT) {
            // Ask the COMBINED atomic input planner, so one physical machine resource
            // needed by multiple requirements is only counted once.
            java.util.List<Requirement> combined = new java.util.ArrayList<>(sibling == null ? java.util.List.of() : sibling);
            if (!combined.contains(this)) combined.add(this);
            int lo = 0;
            int hi = Math.max(0, limit);
            while (lo < hi) {
                int mid = lo + (int) ((((long) hi) - lo + 1L) / 2L);
                if (garsavel.modularmachinery.common.crafting.helper.FluidInputPlan.plan(ctx, combined, mid).valid()) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }
        // For non-input requirements, an unresolved fluid allows no copies and a zero or negative
        // amount never restricts.
        if (resolved == null) return 0;
        if (parallelizeUnaffected) return canStart(ctx) ? limit : 0;
        if (amount <= 0) return limit;
        // Fluid inputs are checked against the combined fluid plan.
        if (ioType == IOType.INPUT) {
            java.util.List<Requirement> combined = new java.util.ArrayList<>(sibling == null
                    ? java.util.List.of() : sibling);
            if (!combined.contains(this)) {
                combined.add(this);
            }
            int lo = 0;
            int hi = Math.max(0, limit);
            while (lo < hi) {
                int mid = lo + (int) ((((long) hi) - lo + 1L) / 2L);
                if (garsavel.modularmachinery.common.crafting.helper.FluidInputPlan
                        .plan(ctx, combined, mid).valid()) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }
        // Exact combined-output feasibility, not per-output capacity. Two outputs are
        // allowed to need the SAME empty tank or the SAME partially-filled tank, but they
        // must not both receive credit for that one container. Group scalable outputs so
        // each probe sums all demands into one reservation table. Outputs with
        // parallelizeUnaffected add their fixed quantity without contributing to the search.
        java.util.ArrayList<RequirementFluid> outputs = new java.util.ArrayList<>();
        for (Requirement entry : (sibling == null ? java.util.List.<Requirement>of() : sibling)) {
            if (entry instanceof RequirementFluid output
                    && output.ioType == IOType.OUTPUT && output.isResolvable() && output.amount > 0) {
                outputs.add(output);
            }
        }
        if (!outputs.contains(this)) {
            outputs.add(this);
        }
        int lo = 0;
        int hi = Math.max(0, limit);
        while (lo < hi) {
            int mid = lo + (int) ((((long) hi) - lo + 1L) / 2L);
            // Each probe starts from an empty reservation table, so room claimed in one probe does
            // not leak into the next.
            java.util.IdentityHashMap<net.minecraftforge.fluids.capability.IFluidHandler,
                    java.util.Map<Integer, net.minecraftforge.fluids.FluidStack>> reserved =
                    new java.util.IdentityHashMap<>();
            boolean fits = true;
            for (RequirementFluid output : outputs) {
                // Computed as a long so an overflowing demand fails the probe instead of wrapping.
                // Example: 1000 mB at mid 4 asks for 4000 mB, while unaffected outputs always ask
                // for a single amount.
                long quantity = (long) output.amount * (output.parallelizeUnaffected ? 1 : mid);
                if (quantity > Integer.MAX_VALUE
                        || outputRoomFor(ctx.forSelector(output.getSelectorTag()),
                        output.asStack((int) quantity), (int) quantity, reserved) < quantity) {
                    fits = false;
                    break;
                }
            }
            if (fits) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    // ---- Parallelizable ----
    @Override
    public int getParallelism() {
        return parallelism;
    }

    @Override
    public void setParallelism(int parallelism) {
        if (!parallelizeUnaffected) {
            this.parallelism = parallelism;
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return parallelizeUnaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean unaffected) {
        this.parallelizeUnaffected = unaffected;
        if (parallelizeUnaffected) this.parallelism = 1;
    }

    @Override
    public boolean canStart(MachineContext ctx) {
        // Unresolved fluids can never start. Inputs check one copy of this requirement alone
        // through the input plan.
        if (resolved == null) return false;
        if (ioType == IOType.INPUT) {
            // Checked through the atomic input plan.
            return garsavel.modularmachinery.common.crafting.helper.FluidInputPlan
                    .plan(ctx, java.util.List.of(this), 1).valid();
        }
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        // OUTPUT: free room must fit amount
        return outputRoomFor(ctx.forSelector(getSelectorTag()), asStack(amount), amount, null) >= amount;
    }

    private static boolean isInputTank(garsavel.modularmachinery.common.tiles.base.TileFluidTank tank) {
        return tank.getIOType() == IOType.INPUT;
    }

    /** Simulates the room for an exact stack, counting amounts already held in the
     * reservation table. The reservation is only extended when the whole demand fits,
     * so one tank is not credited twice. */
    public static int outputRoomFor(
            garsavel.modularmachinery.common.machine.MachineContext ctx,
            net.minecraftforge.fluids.FluidStack fluid, int offered,
            java.util.IdentityHashMap<net.minecraftforge.fluids.capability.IFluidHandler,
                    java.util.Map<Integer, net.minecraftforge.fluids.FluidStack>> reserved) {
        // Treats a non-positive offer, a null context or an empty fluid as no room.
        int remaining = Math.max(0, offered);
        if (remaining == 0 || ctx == null || fluid == null || fluid.isEmpty()) return 0;
        java.util.IdentityHashMap<net.minecraftforge.fluids.capability.IFluidHandler,
                java.util.Map<Integer, net.minecraftforge.fluids.FluidStack>> candidate =
                new java.util.IdentityHashMap<>();
        for (var handler : ctx.internalFluidOutputs()) {
            // Each handler's total room comes from a simulated fill with Integer.MAX_VALUE, and
            // amounts already reserved for each tank are subtracted from it. A tank is skipped if
            // it holds another fluid, is reserved for another fluid, or rejects the fluid.
            // Example: an 8000 mB tank with 2000 mB water and 3000 mB reserved takes at most 3000
            // mB, and the rest moves on to the next tank.
            var perHandler = reserved == null
                    ? java.util.Map.<Integer, net.minecraftforge.fluids.FluidStack>of()
                    : reserved.getOrDefault(handler, java.util.Map.of());
            long remainingByHandler = handler.fill(new net.minecraftforge.fluids.FluidStack(fluid, Integer.MAX_VALUE),
                    net.minecraftforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
            for (int tank = 0; tank < handler.getTanks() && remaining > 0 && remainingByHandler > 0; tank++) {
                net.minecraftforge.fluids.FluidStack current = handler.getFluidInTank(tank);
                net.minecraftforge.fluids.FluidStack existing = perHandler.getOrDefault(tank, net.minecraftforge.fluids.FluidStack.EMPTY);
                if ((!current.isEmpty() && !current.isFluidEqual(fluid))
                        || (!existing.isEmpty() && !existing.isFluidEqual(fluid))
                        || !handler.isFluidValid(tank, fluid)) continue;
                long capacity = handler.getTankCapacity(tank);
                long free = Math.max(0L, capacity - current.getAmount() - existing.getAmount());
                int put = (int) Math.min(remaining, Math.min(free, Math.max(0L, remainingByHandler - existing.getAmount())));
                remainingByHandler = Math.max(0L, remainingByHandler - existing.getAmount());
                if (put > 0) {
                    // Records the cumulative amount for the tank (new plus previously reserved),
                    // so merging into the reservation replaces the old entry with the full total.
                    candidate.computeIfAbsent(handler, ignored -> new java.util.HashMap<>())
                            .put(tank, new net.minecraftforge.fluids.FluidStack(fluid, put + existing.getAmount()));
                    remaining -= put;
                    remainingByHandler -= put;
                }
            }
            if (remaining <= 0) break;
        }
        int stored = offered - remaining;
        // Only a demand that fits completely is committed. A partial fit still reports how much
        // would fit, but leaves the table unchanged, so a failed output claims no room.
        if (reserved != null && stored >= offered) candidate.forEach((handler, fills) ->
                reserved.computeIfAbsent(handler, ignored -> new java.util.HashMap<>()).putAll(fills));
        return stored;
    }

    @Override
    public boolean canFinish(MachineContext ctx) {
        // Unlike canStart, the ignore-output shortcut comes before the resolution check; inputs
        // defer to canStart.
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        if (resolved == null) return false;
        if (ioType == IOType.INPUT) return canStart(ctx);
        // OUTPUT: free room must fit amount
        return outputRoomFor(ctx.forSelector(getSelectorTag()), asStack(amount), amount, null) >= amount;
    }

    @Override
    public boolean canEmit(MachineContext ctx, int parallelism) {
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) return true;
        if (ioType == IOType.OUTPUT && resolved != null) {
            // The demand is scaled by at least one copy, e.g. 250 mB at parallelism 4 needs 1000
            // mB of room. Inputs and unresolved outputs fall back to canFinish.
            int total = amount * Math.max(1, parallelism);
            return outputRoomFor(ctx.forSelector(getSelectorTag()), asStack(total), total, null) >= total;
        }
        return canFinish(ctx);
    }

    private int drainable(IFluidHandler handler) {
        FluidStack probe = asStack(amount);
        FluidStack drained = handler.drain(probe, IFluidHandler.FluidAction.SIMULATE);
        return drained.getAmount();
    }

    private int fillable(IFluidHandler handler) {
        return handler.fill(asStack(amount), IFluidHandler.FluidAction.SIMULATE);
    }

    /** INPUT: drains amount*parallelism through the input plan. Returns whether it succeeded. */
    public boolean consume(MachineContext ctx) {
        if (resolved == null) return false;
        // Plans only this requirement at its current parallelism; execute reports whether the
        // drain went through.
        return garsavel.modularmachinery.common.crafting.helper.FluidInputPlan
                .plan(ctx, java.util.List.of(this), parallelism).execute();
    }

    /** OUTPUT: inserts amount*parallelism, subject to the chance roll. Returns the placed amount. */
    public int produce(MachineContext ctx) {
        if (resolved == null) return 0;
        int placed = 0;
        int required = amount * parallelism;
        // nextFloat lies in [0, 1), and the output is skipped only when the roll exceeds chance.
        // With chance 0.25, a roll of 0.4 produces nothing and returns 0.
        if (!isGuaranteed()) {
            float roll = TRACE_SELFTEST ? 0f : java.util.concurrent.ThreadLocalRandom.current().nextFloat();
            if (roll > chance) return 0;  // chance miss: nothing happens, not a failure
        }
        // Each selected output handler is offered only the still-missing amount. The result can
        // fall short of amount times parallelism when the handlers run out of room.
        for (var h : ctx.forSelector(getSelectorTag()).internalFluidOutputs()) {
            placed += h.fill(asStack(required - placed), IFluidHandler.FluidAction.EXECUTE);
            if (placed >= required) break;
        }
        return placed;
    }

    @Override
    public String describe() {
        String dir = ioType == IOType.INPUT ? "input " : "output ";
        String id = resolved == null ? rawId + " (UNRESOLVED)" : rawId;
        return dir + amount + "mB " + id;
    }

    @Override
    public String typeId() { return "modularmachinery:fluid"; }

    @Override
    public Requirement scaled(float mult, int op, IOType orNull, boolean multiplyChance) {
        if (orNull != null && orNull != ioType) return this;
        // Scaling the chance keeps the amount, and the constructor clamps the new chance again.
        // Otherwise the amount is rounded and clamped at 0. Either way the fluid is looked up
        // again from rawId, and the NBT matcher is carried over.
        if (multiplyChance) {
            return copySelectorTo(new RequirementFluid(ioType, rawId, amount,
                    Requirement.apply(chance, mult, op)).withNbt(nbt));
        }
        int newAmount = Math.max(0, Math.round(Requirement.apply(amount, mult, op)));
        return copySelectorTo(new RequirementFluid(ioType, rawId, newAmount, chance).withNbt(nbt));
    }
}
