/*
 * Checks and moves life essence (LP) between a machine recipe and the life essence provider tiles
 * under the requirement's selector. Every check and transfer goes through the static plan, which
 * walks the matching requirements, reserves LP per tile by simulating and returns an EssencePlan.
 * execute re-simulates all reservations and commits only if each still fits, so a tile that can no
 * longer cover its share makes it return false before anything moves. The one-off form acts
 * through consume and produce, while Rate answers true or 0 there and moves LP each tick through
 * planTick.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.TickBatchRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Life essence requirement, either a one-off amount or a per-tick rate (see {@link Rate}).
 * Parallel copies multiply the demand unless the requirement is parallelize-unaffected.
 */
public class RequirementLifeEssence extends SelectorRequirement implements Requirement.Parallelizable, BatchIORequirement {
    private final IOType io;
    private final int amount;
    /**
     * Stays 1 while unaffected, because setParallelism is ignored and setParallelizeUnaffected
     * resets it. The demand itself comes from the copies argument, not from this field.
     */
    private int parallelism = 1;
    private boolean unaffected;

    public RequirementLifeEssence(IOType io, int amount) {
        this.io = io;
        // Negative amounts clamp to 0.
        this.amount = Math.max(0, amount);
    }

    public int amount() {
        return this.amount;
    }

    /**
     * plan filters on this flag, so one-off and per-tick requirements never share a plan; Rate
     * returns true.
     */
    public boolean rate() {
        return false;
    }

    @Override
    public IOType getIOType() {
        return this.io;
    }

    @Override
    public String typeId() {
        return "modularmachinery:lifeessence";
    }

    @Override
    public String describe() {
        return this.io.name().toLowerCase(Locale.ROOT) + " " + this.amount + " LP" + (this.rate() ? "/tick" : "");
    }

    @Override
    public String describeFailure(MachineContext context) {
        return this.io == IOType.INPUT ? "error.modularmachinery.requirement.lifeessence.lp.less"
                : "error.modularmachinery.requirement.lifeessence.lp.more";
    }

    @Override
    public boolean canStart(MachineContext context) {
        // An output that ignores the output check can always start. Otherwise, a one-copy plan
        // over this requirement alone must be valid.
        return (this.io == IOType.OUTPUT && this.isIgnoreOutputCheck())
                || plan(context, List.of(this), 1, this.io, this.rate()).valid();
    }

    @Override
    public boolean canFinish(MachineContext context) {
        // A per-tick requirement always passes at finish, since its LP was already moved tick by
        // tick.
        return this.rate() || this.canStart(context);
    }

    @Override
    public boolean canEmit(MachineContext context, int copies) {
        return this.rate() || this.io != IOType.OUTPUT || this.isIgnoreOutputCheck()
                || plan(context, List.of(this), copies, this.io, false).valid();
    }

    @Override
    public boolean consume(MachineContext context, int copies) {
        // Always plans the INPUT direction. An output requirement is therefore filtered out of its
        // own plan, which is empty and succeeds with nothing moved.
        return this.rate() || plan(context, List.of(this), copies, IOType.INPUT, false).execute();
    }

    @Override
    public int produce(MachineContext context, int copies) {
        if (this.rate() || this.io != IOType.OUTPUT) {
            return 0;
        }

        // Returns the total LP actually added, capped at Integer.MAX_VALUE.
        EssencePlan plan = plan(context, List.of(this), copies, this.io, false);
        return plan.execute()
                ? (int) Math.min(Integer.MAX_VALUE, plan.reserved().values().stream().mapToLong(Long::longValue).sum())
                : 0;
    }

    @Override
    public BatchIORequirement.Plan planInputs(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, copies, IOType.INPUT, false);
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, copies, IOType.OUTPUT, false).failure();
    }

    private long demand(int copies) {
        // For example, an amount of 500 with 4 copies gives 2000, or 500 when unaffected; 0 or
        // negative copies count as 1. The long product cannot overflow int.
        return (long) this.amount * (this.unaffected ? 1 : Math.max(1, copies));
    }

    @Override
    public int getParallelism() {
        return this.parallelism;
    }

    @Override
    public void setParallelism(int parallelism) {
        if (!this.unaffected) this.parallelism = Math.max(1, parallelism);
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return this.unaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean unaffected) {
        this.unaffected = unaffected;
        if (unaffected) this.parallelism = 1;
    }

    @Override
    public int getMaxParallelism(MachineContext context, int limit, List<Requirement> all) {
        // Copies the list so adding this requirement leaves the caller's list untouched; null is
        // treated as empty.
        List<Requirement> local = new ArrayList<>(all == null ? List.of() : all);
        if (!local.contains(this)) local.add(this);
        // Binary search for the highest copy count that still plans successfully.
        int low = 0;
        int high = Math.max(0, limit);
        while (low < high) {
            // Rounding the midpoint up makes low=candidate always progress, and the long
            // arithmetic avoids overflow near Integer.MAX_VALUE. For example, with limit 10 the
            // first candidate is 5. A result of 0 means even one copy fails.
            int candidate = low + (int) (((long) high - low + 1) / 2);
            if (plan(context, local, candidate, this.io, this.rate()).valid()) low = candidate;
            else high = candidate - 1;
        }
        return low;
    }

    @Override
    public void writeJson(JsonObject json) {
        json.addProperty("amount", this.amount);
        // Reads rate(), so a Rate instance serializes as per-tick.
        json.addProperty("perTick", this.rate());
        json.addProperty("parallelizeUnaffected", this.unaffected);
    }

    @Override
    public Requirement scaled(float multiplier, int operation, IOType targetIO, boolean aggregate) {
        // Scaling aimed at aggregates or at the other direction leaves this requirement unchanged.
        if (aggregate || (targetIO != null && targetIO != this.io)) return this;
        // Rounds the scaled value and clamps negative results to 0.
        int value = Math.max(0, Math.round(Requirement.apply(this.amount, multiplier, operation)));
        // Keeps the same kind, per-tick or one-off, and then copies the parallel settings and the
        // selector.
        RequirementLifeEssence scaled = this.rate()
                ? new Rate(this.io, value)
                : new RequirementLifeEssence(this.io, value);
        scaled.setParallelizeUnaffected(this.unaffected);
        scaled.setParallelism(this.parallelism);
        return copySelectorTo(scaled);
    }

    public static EssencePlan plan(MachineContext context, List<Requirement> all, int copies, IOType io, boolean rate) {
        Map<TileLifeEssenceProvider, Long> reserved = new LinkedHashMap<>();
        // Outputs that must fit sort before those ignoring the check, because false orders before
        // true. This gives them first claim on free space, and the stable sort keeps list order
        // otherwise.
        List<Requirement> order = io == IOType.OUTPUT
                ? all.stream().sorted(Comparator.comparing(Requirement::isIgnoreOutputCheck)).toList()
                : all;
        for (Requirement raw : order) {
            if (!(raw instanceof RequirementLifeEssence requirement)
                    || requirement.io != io || requirement.rate() != rate) continue;
            long needed = requirement.demand(copies);
            for (BlockPos position : context.forSelector(requirement.getSelectorTag()).getComponentPositions()) {
                if (!(context.getLevel().m_7702_(position) instanceof TileLifeEssenceProvider tile)
                        || tile.getIOType() != io) continue;
                // LP already reserved earlier in this plan is subtracted from what the tile
                // reports. For example, a tile that can give 1000 with 700 reserved offers 300, so
                // a second requirement needing 500 takes 300 and looks elsewhere for 200.
                long already = reserved.getOrDefault(tile, 0L);
                // Simulating with Long.MAX_VALUE asks the tile how much it could give or accept in
                // total.
                long take = io == IOType.INPUT
                        ? tile.take(Long.MAX_VALUE, true)
                        : tile.add(Long.MAX_VALUE, true);
                take = Math.min(needed, Math.max(0L, take - already));
                if (take > 0) reserved.put(tile, already + take);
                needed -= take;
                if (needed == 0) break;
            }
            // An unmet demand fails the whole plan, except for an output ignoring the check, which
            // keeps whatever partial reservation it made.
            if (needed > 0 && (io != IOType.OUTPUT || !requirement.isIgnoreOutputCheck())) {
                return new EssencePlan(requirement.describeFailure(context), io, reserved);
            }
        }
        return new EssencePlan(null, io, reserved);
    }

    public record EssencePlan(String failure, IOType direction, Map<TileLifeEssenceProvider, Long> reserved) implements TickBatchRequirement.TickPlan {
        @Override public boolean valid() { return this.failure == null; }

        @Override
        public boolean execute() {
            if (!this.valid()) return false;
            // In the first pass, every reservation is simulated again, and any shortfall aborts
            // before anything is committed.
            for (Map.Entry<TileLifeEssenceProvider, Long> entry : this.reserved.entrySet()) {
                long moved = this.direction == IOType.INPUT
                        ? entry.getKey().take(entry.getValue(), true)
                        : entry.getKey().add(entry.getValue(), true);
                if (moved < entry.getValue()) return false;
            }
            for (Map.Entry<TileLifeEssenceProvider, Long> entry : this.reserved.entrySet()) {
                if (this.direction == IOType.INPUT) entry.getKey().take(entry.getValue(), false);
                else entry.getKey().add(entry.getValue(), false);
            }
            return true;
        }
    }

    /** Per-tick essence rate; inputs and outputs are planned together each tick. */
    public static final class Rate extends RequirementLifeEssence implements TickBatchRequirement {
        public Rate(IOType io, int amount) { super(io, amount); }

        @Override public boolean rate() { return true; }
        @Override public boolean isBatchPerTick() { return true; }

        @Override
        public TickBatchRequirement.TickPlan planTick(MachineContext context, List<Requirement> all, int copies) {
            // Both directions are planned from the same list. The tick is valid only if both are,
            // an input failure is reported first, and input is committed before output.
            EssencePlan input = plan(context, all, copies, IOType.INPUT, true);
            EssencePlan output = plan(context, all, copies, IOType.OUTPUT, true);
            return new TickBatchRequirement.TickPlan() {
                @Override public boolean valid() { return input.valid() && output.valid(); }
                @Override public String failure() { return input.failure() != null ? input.failure() : output.failure(); }
                @Override public boolean execute() { return this.valid() && input.execute() && output.execute(); }
            };
        }

        @Override
        public String doIOTick(MachineContext context, int copies) {
            TickBatchRequirement.TickPlan plan = planTick(context, List.of(this), copies);
            // Returns null on success, or else the failure key.
            return plan.execute() ? null : plan.failure();
        }
    }
}
