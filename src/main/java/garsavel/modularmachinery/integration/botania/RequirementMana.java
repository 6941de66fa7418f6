/*
 * Defines a machine recipe requirement that takes mana from, or puts mana into, the mana provider
 * tiles reached through the requirement's selector. Every check and transfer goes through the
 * static plan method. plan walks the requirements that match one direction and one rate mode,
 * reserves simulated tile capacity into an ordered map, and returns a ManaPlan. That plan checks
 * every reservation again before it commits any of them. The base class moves mana once, at start
 * or finish, while the nested Rate subclass moves it every tick, and parallel copies multiply the
 * demand unless the requirement is marked unaffected.
 */
package garsavel.modularmachinery.integration.botania;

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

public class RequirementMana extends SelectorRequirement implements Requirement.Parallelizable, BatchIORequirement {

    private final IOType io;
    private final int amount;
    private int parallelism = 1;
    private boolean unaffected;

    public RequirementMana(IOType io, int amount) {
        this.io = io;
        // Negative amounts are clamped to zero, so demand is never negative and a zero amount
        // always plans as satisfied.
        this.amount = Math.max(0, amount);
    }

    public int amount() {
        return amount;
    }

    /**
     * Always false here and overridden by Rate; plan only groups requirements whose flag matches
     * the rate mode it was asked for.
     */
    public boolean rate() {
        return false;
    }

    @Override
    public IOType getIOType() {
        return io;
    }

    @Override
    public String typeId() {
        return "modularmachinery:mana";
    }

    @Override
    public String describe() {
        return io.name().toLowerCase(Locale.ROOT) + " " + amount + " mana" + (rate() ? "/tick" : "");
    }

    @Override
    public String describeFailure(MachineContext context) {
        return io == IOType.INPUT ? "error.modularmachinery.requirement.mana.less"
                : "error.modularmachinery.requirement.mana.space";
    }

    @Override
    public boolean canStart(MachineContext context) {
        // An output that ignores the output check can always start; otherwise one copy of this
        // requirement alone must plan validly in its own direction.
        return (io == IOType.OUTPUT && isIgnoreOutputCheck())
                || plan(context, List.of(this), 1, io, rate()).valid();
    }

    @Override
    public boolean canFinish(MachineContext context) {
        // Per-tick mana is moved by doIOTick, so a rate requirement is not checked again at
        // finish.
        return rate() || canStart(context);
    }

    @Override
    public boolean canEmit(MachineContext context, int copies) {
        return rate() || io != IOType.OUTPUT || isIgnoreOutputCheck()
                || plan(context, List.of(this), copies, io, false).valid();
    }

    @Override
    public boolean consume(MachineContext context, int copies) {
        // Plans only against input tiles. For an output requirement, plan finds nothing matching
        // and returns a valid empty plan, so execute succeeds without moving mana.
        return rate() || plan(context, List.of(this), copies, IOType.INPUT, false).execute();
    }

    @Override
    public int produce(MachineContext context, int copies) {
        if (rate() || io != IOType.OUTPUT) {
            return 0;
        }
        ManaPlan output = plan(context, List.of(this), copies, io, false);
        // Returns the total actually reserved, capped to int; for example, reservations of 600 and
        // 400 give 1000. With the output check ignored, a plan can be valid but short, so this can
        // be less than the demand.
        return output.execute() ? (int) Math.min(Integer.MAX_VALUE,
                output.reserved().values().stream().mapToLong(Long::longValue).sum()) : 0;
    }

    @Override
    public Plan planInputs(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, copies, IOType.INPUT, false);
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, copies, IOType.OUTPUT, false).failure();
    }

    private long demand(int copies) {
        // Multiplied in long so large products cannot wrap. For example, 500 mana with 4 copies
        // needs 2000, but an unaffected requirement needs only 500.
        return (long) amount * (this.unaffected ? 1 : Math.max(1, copies));
    }

    @Override
    public int getParallelism() {
        return parallelism;
    }

    @Override
    public void setParallelism(int n) {
        if (!unaffected) {
            parallelism = Math.max(1, n);
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return unaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean flag) {
        unaffected = flag;

        if (flag) {
            parallelism = 1;
        }
    }

    @Override
    public int getMaxParallelism(MachineContext context, int max, List<Requirement> siblings) {
        ArrayList<Requirement> all = new ArrayList<>(siblings == null ? List.of() : siblings);

        if (!all.contains(this)) {
            all.add(this);
        }

        // Binary search for the largest valid copy count in [0, max]. mid rounds up, so setting
        // low = mid always makes progress. Example: max 8 with room for 3 copies gives mid 4,
        // which fails (high 3), then mid 2, which passes (low 2), then mid 3, which passes (low
        // 3).
        int low = 0, high = Math.max(0, max);

        while (low < high) {
            int mid = low + (int) (((long) high - low + 1) / 2);

            if (plan(context, all, mid, io, rate()).valid()) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }

        return low;
    }

    @Override
    public void writeJson(JsonObject json) {
        json.addProperty("amount", amount);
        json.addProperty("perTick", rate());
        json.addProperty("parallelizeUnaffected", unaffected);
    }

    @Override
    public Requirement scaled(float value, int operation, IOType direction, boolean chanced) {
        // Chanced scaling, and scaling aimed at the other direction, return this instance
        // unchanged; a null direction scales either one.
        if (chanced || (direction != null && direction != io)) {
            return this;
        }

        int changed = Math.max(0, Math.round(Requirement.apply(amount, value, operation)));
        RequirementMana copy = rate() ? new Rate(io, changed) : new RequirementMana(io, changed);
        // Unaffected is copied before parallelism, so an unaffected copy stays at parallelism 1.
        copy.setParallelizeUnaffected(unaffected);
        copy.setParallelism(parallelism);

        return copySelectorTo(copy);
    }

    public static ManaPlan plan(MachineContext context, List<Requirement> all, int copies, IOType direction,
            boolean rate) {
        LinkedHashMap<TileManaProvider, Long> reservations = new LinkedHashMap<>();
        // For outputs, requirements that honour the output check sort first (false before true),
        // so they claim tile space before requirements whose shortfall is tolerated.
        List<Requirement> ordered = direction == IOType.OUTPUT
                ? all.stream().sorted(Comparator.comparing(Requirement::isIgnoreOutputCheck)).toList()
                : all;

        for (Requirement raw : ordered) {
            if (!(raw instanceof RequirementMana r) || r.io != direction || r.rate() != rate) {
                continue;
            }

            long remaining = r.demand(copies);

            for (BlockPos pos : context.forSelector(r.getSelectorTag()).getComponentPositions()) {
                if (!(context.getLevel().m_7702_(pos) instanceof TileManaProvider tile)
                        || tile.getIOType() != direction) {
                    continue;
                }

                // prior is what earlier requirements in this plan already reserved on this tile.
                // For example, with a tile holding 1000 and 600 already reserved, the next
                // requirement can claim at most 400, so no mana or space is counted twice.
                long prior = reservations.getOrDefault(tile, 0L);
                // Asking for Long.MAX_VALUE in simulate mode yields everything the tile can give
                // (stored mana) or accept (free space).
                long available = direction == IOType.INPUT ? tile.take(Long.MAX_VALUE, true)
                        : tile.add(Long.MAX_VALUE, true);
                long take = Math.min(remaining, Math.max(0, available - prior));

                if (take > 0) {
                    reservations.put(tile, prior + take);
                }

                remaining -= take;

                if (remaining == 0) {
                    break;
                }
            }

            // The first shortfall makes the whole plan invalid, except for outputs that ignore the
            // output check. The partial reservations are still returned with the failure key.
            if (remaining > 0 && (direction != IOType.OUTPUT || !r.isIgnoreOutputCheck())) {
                return new ManaPlan(r.describeFailure(context), direction, reservations);
            }
        }

        return new ManaPlan(null, direction, reservations);
    }

    /**
     * execute first simulates every reserved entry again and commits nothing unless each one can
     * still be met in full. A tile that changed since planning therefore aborts the transfer
     * before any mana moves.
     */
    public record ManaPlan(String failure, IOType direction, Map<TileManaProvider, Long> reserved)
            implements
                TickBatchRequirement.TickPlan {

        @Override
        public boolean valid() {
            return failure == null;
        }

        @Override
        public boolean execute() {
            if (!valid()) {
                return false;
            }

            for (var e : reserved.entrySet()) {
                if ((direction == IOType.INPUT ? e.getKey().take(e.getValue(), true)
                        : e.getKey().add(e.getValue(), true)) < e.getValue()) {
                    return false;
                }
            }

            for (var e : reserved.entrySet()) {
                if (direction == IOType.INPUT) {
                    e.getKey().take(e.getValue(), false);
                } else {
                    e.getKey().add(e.getValue(), false);
                }
            }

            return true;
        }
    }

    public static final class Rate extends RequirementMana implements TickBatchRequirement {

        public Rate(IOType io, int amount) {
            super(io, amount);
        }

        @Override
        public boolean rate() {
            return true;
        }

        @Override
        public boolean isBatchPerTick() {
            return true;
        }

        @Override
        public TickPlan planTick(MachineContext context, List<Requirement> all, int copies) {
            // Inputs and outputs are planned separately, each only over rate requirements; execute
            // commits the inputs before the outputs and stops at the first that fails.
            ManaPlan in = RequirementMana.plan(context, all, copies, IOType.INPUT, true);
            ManaPlan out = RequirementMana.plan(context, all, copies, IOType.OUTPUT, true);

            return new TickPlan() {

                @Override
                public String failure() {
                    // The input failure key takes precedence when both sides fail.
                    return in.failure() != null ? in.failure() : out.failure();
                }

                @Override
                public boolean valid() {
                    return in.valid() && out.valid();
                }

                @Override
                public boolean execute() {
                    return valid() && in.execute() && out.execute();
                }
            };
        }

        @Override
        public String doIOTick(MachineContext context, int copies) {
            TickPlan p = planTick(context, List.of(this), copies);

            // Returns null on success, otherwise the failure key from whichever side failed.
            return p.execute() ? null : p.failure();
        }
    }
}
