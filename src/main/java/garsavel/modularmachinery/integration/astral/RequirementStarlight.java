/*
 * Defines a machine recipe requirement for starlight that binds to starlight provider components
 * chosen by the requirement's selector tag. find scans those components for a provider of the same
 * direction, and for inputs one whose stored buffer is at least amount; canStart depends only on
 * that lookup. Per-tick work goes through planTick, which resolves every starlight requirement in
 * the recipe together and, on execute, offers the summed output rates to each output provider. The
 * nested Type parses the amount from JSON and requires astralsorcery.
 */
package garsavel.modularmachinery.integration.astral;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.TickBatchRequirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class RequirementStarlight extends SelectorRequirement
        implements BatchIORequirement, TickBatchRequirement {
    private final IOType io;
    private final float amount;

    public RequirementStarlight(IOType io, float amount) {
        // Rejects null directions, NaN, infinities and negative amounts, so every instance,
        // including those built by scaled and Type, holds a finite non-negative amount.
        if (io == null || !Float.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Invalid starlight amount/direction");
        }
        this.io = io;
        this.amount = amount;
    }

    public float amount() {
        return amount;
    }

    @Override
    public IOType getIOType() {
        return io;
    }

    @Override
    public String typeId() {
        return "modularmachinery:starlight";
    }

    @Override
    public String describe() {
        return io.name().toLowerCase(Locale.ROOT) + " " + amount + " starlight intensity";
    }

    @Override
    public String describeFailure(MachineContext context) {
        // Returns a translation key rather than text: INPUT requirements get the "less" suffix,
        // any other direction gets "missingoutput".
        return "error.modularmachinery.requirement.starlight." + (io == IOType.INPUT ? "less" : "missingoutput");
    }

    private TileStarlightProvider find(MachineContext context) {
        // Returns the first qualifying component in selector order, skipping positions that fail
        // the level's m_46805_ check. Inputs compare the integer stored value against the float
        // amount, so an amount of 99.5 needs a stored value of 100.
        for (var position : context.forSelector(getSelectorTag()).getComponentPositions()) {
            if (context.getLevel().m_46805_(position)
                    && context.getLevel().m_7702_(position) instanceof TileStarlightProvider tile
                    && tile.getIOType() == io
                    && (io == IOType.OUTPUT
                            || tile instanceof TileStarlightProvider.Input input && input.stored() >= amount)) {
                return tile;
            }
        }
        return null;
    }

    @Override
    public boolean canStart(MachineContext context) { return find(context) != null; }

    @Override
    public boolean canFinish(MachineContext context) { return true; }

    @Override
    public boolean canEmit(MachineContext context, int copies) { return true; }

    @Override
    public boolean consume(MachineContext context, int copies) { return true; }

    @Override
    public int produce(MachineContext context, int copies) { return 0; }

    @Override
    public Plan planInputs(MachineContext context, List<Requirement> all, int copies) {
        return new Plan() {
            @Override
            public boolean valid() {
                return true;
            }

            @Override
            public boolean execute() {
                return true;
            }
        };
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> all, int copies) {
        return null;
    }

    @Override
    public void writeJson(JsonObject json) {
        json.addProperty("amount", amount);
    }

    @Override
    public boolean isBatchPerTick() {
        return true;
    }

    @Override
    public TickPlan planTick(MachineContext context, List<Requirement> all, int copies) {
        // Keyed by tile so several output requirements resolving to the same provider add up;
        // LinkedHashMap keeps offer order equal to requirement order.
        Map<TileStarlightProvider.Output, Double> outputs = new LinkedHashMap<>();
        String failure = null;
        for (Requirement raw : all) {
            // Only starlight requirements count; the first one with no provider stops the scan and
            // its failure key becomes the plan's failure.
            if (!(raw instanceof RequirementStarlight r)) continue;
            var tile = r.find(context);
            if (tile == null) {
                failure = r.describeFailure(context);
                break;
            }
            if (tile instanceof TileStarlightProvider.Output output) {
                // Converts the recipe amount into a per-tick rate: two requirements of 2000
                // resolving to one provider sum to 0.5 + 0.5 = 1.0 offered per tick. Input
                // providers add nothing to the map.
                outputs.merge(output, r.amount / 4000.0, Double::sum);
            }
        }
        String result = failure;
        return new TickPlan() {
            @Override
            public String failure() {
                return result;
            }

            @Override
            public boolean valid() {
                return result == null;
            }

            @Override
            public boolean execute() {
                // Re-runs canStart for every starlight requirement, so a provider that was removed
                // or drained since planning makes execute return false before anything is offered.
                if (!valid() || all.stream().filter(r -> r instanceof RequirementStarlight)
                        .anyMatch(r -> !r.canStart(context))) return false;
                outputs.forEach(TileStarlightProvider.Output::offer);
                return true;
            }
        };
    }

    @Override
    public String doIOTick(MachineContext context, int copies) {
        var p = planTick(context, List.of(this), copies);
        return p.execute() ? null : describeFailure(context);
    }

    @Override
    public Requirement scaled(float value, int operation, IOType direction, boolean chance) {
        // Chance modifiers and modifiers aimed at the other direction return the requirement
        // unchanged; a null direction applies to both.
        if (chance || (direction != null && direction != io)) {
            return this;
        }
        float next = Requirement.apply(amount, value, operation);
        // Positive infinity becomes Float.MAX_VALUE; NaN and negative infinity fail the > 0 test
        // and become 0, so the constructor check never throws here.
        if (!Float.isFinite(next)) {
            next = next > 0 ? Float.MAX_VALUE : 0;
        }
        return copySelectorTo(new RequirementStarlight(io, Math.max(0, next)));
    }

    public static final class Type implements RequirementType {
        @Override
        public String requiresModid() {
            return "astralsorcery";
        }

        @Override
        public Requirement createRequirement(IOType io, JsonObject json) {
            // Booleans and strings are refused here; a number too large for float, such as 1e39,
            // reads as infinity and is caught by the next check.
            if (!json.has("amount") || !json.get("amount").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("amount").isNumber()) {
                throw new JsonParseException("starlight requires a finite non-negative numeric amount");
            }
            float amount = json.get("amount").getAsFloat();
            if (!Float.isFinite(amount) || amount < 0) {
                throw new JsonParseException("Invalid starlight amount");
            }
            return new RequirementStarlight(io, amount);
        }
    }
}
