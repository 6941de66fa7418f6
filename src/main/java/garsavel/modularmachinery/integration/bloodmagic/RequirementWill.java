/*
 * Checks and moves demon will of one type for machine recipes, keeping a chunk's will at or above
 * min when drawing and at or below max when adding. plan scans the will provider tiles under each
 * requirement's selector, takes the first chunk that can cover the whole amount within the limit,
 * and records the reservation under a chunk-and-type key. WillPlan.execute rechecks every
 * reservation against the live amount and only then takes or adds. Unlike life essence, the amount
 * never scales: each entry point ignores its copies argument.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;

/**
 * Demon will requirement; the min/max limit applies per chunk and per will type.
 */
public final class RequirementWill extends SelectorRequirement implements BatchIORequirement {
    private final IOType io;
    private final double amount;
    private final EnumDemonWillType type;
    private final double min;
    private final double max;

    public RequirementWill(IOType io, double amount, EnumDemonWillType type, double min, double max) {
        this.io = io;
        this.amount = amount;
        this.type = type;
        this.min = min;
        this.max = max;
    }

    public double amount() {
        return this.amount;
    }

    public String willName() {
        // DEFAULT is shown as "raw", and writeJson stores the same name.
        return this.type == EnumDemonWillType.DEFAULT ? "raw" : this.type.toString();
    }

    @Override public String typeId() { return "modularmachinery:will"; }
    @Override public IOType getIOType() { return this.io; }

    @Override
    public String describe() {
        return this.io.name().toLowerCase(Locale.ROOT) + " " + this.amount + " " + this.willName()
                + " will (" + this.min + ".." + this.max + ")";
    }

    @Override
    public String describeFailure(MachineContext context) {
        return "error.modularmachinery.requirement.will." + (this.io == IOType.INPUT ? "less" : "more");
    }

    /**
     * Unlike life essence, canStart has no shortcut for outputs that ignore the check; plan itself
     * lets those pass.
     */
    @Override public boolean canStart(MachineContext context) { return plan(context, List.of(this), this.io).valid(); }
    @Override public boolean canFinish(MachineContext context) { return this.canStart(context); }

    @Override
    public boolean canEmit(MachineContext context, int copies) {
        return this.io != IOType.OUTPUT || this.canStart(context);
    }

    @Override public boolean consume(MachineContext context, int copies) {
        return plan(context, List.of(this), IOType.INPUT).execute();
    }

    @Override
    public int produce(MachineContext context, int copies) {
        WillPlan plan = plan(context, List.of(this), IOType.OUTPUT);
        // Returns the total will added, truncated to int.
        return plan.execute()
                ? (int) Math.min(Integer.MAX_VALUE, plan.reserved.values().stream().mapToDouble(Draw::amount).sum())
                : 0;
    }

    @Override
    public BatchIORequirement.Plan planInputs(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, IOType.INPUT);
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> all, int copies) {
        return plan(context, all, IOType.OUTPUT).failure;
    }

    @Override
    public void writeJson(JsonObject json) {
        json.addProperty("amount", this.amount);
        json.addProperty("will-type", this.willName());
        json.addProperty("min", this.min);
        json.addProperty("max", this.max);
    }

    /** Will is stored per chunk, so tiles in the same chunk share one reservation per type. */
    private record Key(int chunkX, int chunkZ, EnumDemonWillType type) { }
    private record Draw(TileWillProvider tile, EnumDemonWillType type, double amount, double limit) { }

    private static WillPlan plan(MachineContext context, List<Requirement> all, IOType io) {
        LinkedHashMap<Key, Draw> reserved = new LinkedHashMap<>();
        // Sorting applies in both directions, so requirements that must be met claim will before
        // outputs that ignore the check.
        List<Requirement> order = all.stream().sorted(Comparator.comparing(Requirement::isIgnoreOutputCheck)).toList();
        for (Requirement raw : order) {
            if (!(raw instanceof RequirementWill requirement) || requirement.io != io) continue;
            boolean ok = false;
            // Tracked per requirement, so each chunk is tried once even when several tiles sit in
            // it.
            Set<Key> visited = new HashSet<>();
            for (BlockPos position : context.forSelector(requirement.getSelectorTag()).getComponentPositions()) {
                if (!(context.getLevel().m_7702_(position) instanceof TileWillProvider tile)
                        || tile.getIOType() != io) continue;
                // The shift by 4 gives the chunk coordinate, so x=17 maps to 1 and x=-1 maps to
                // -1.
                Key key = new Key(position.m_123341_() >> 4, position.m_123343_() >> 4, requirement.type);
                if (!visited.add(key)) continue;
                Draw existing = reserved.get(key);
                double already = existing == null ? 0 : existing.amount;
                // When an earlier requirement already reserved this chunk and type, the stricter
                // bound wins: the higher min for input, or the lower max for output.
                double limit = existing == null
                        ? (io == IOType.INPUT ? requirement.min : requirement.max)
                        : (io == IOType.INPUT ? Math.max(existing.limit, requirement.min) : Math.min(existing.limit, requirement.max));
                double current = tile.amount(requirement.type);
                // For input with current 100, 20 already reserved and min 30, free is 50. For
                // output with max 200, current 150 and 10 reserved, free is 40.
                double free = Math.max(0.0, io == IOType.INPUT ? current - already - limit : limit - current - already);
                double use = Math.min(requirement.amount, free);
                // One chunk must cover the whole amount, so a partial chunk is skipped unless this
                // is an output ignoring the check, which takes what fits.
                if (use < requirement.amount && (io != IOType.OUTPUT || !requirement.isIgnoreOutputCheck())) continue;
                // Such an output with no room counts as met and reserves nothing.
                if (io == IOType.OUTPUT && requirement.isIgnoreOutputCheck() && use == 0) {
                    ok = true;
                    break;
                }
                // Amounts add up per chunk and type, and the draw now points at this position's
                // tile.
                reserved.put(key, new Draw(tile, requirement.type, already + use, limit));
                ok = true;
                break;
            }
            if (!ok && (io != IOType.OUTPUT || !requirement.isIgnoreOutputCheck())) {
                return new WillPlan(requirement.describeFailure(context), io, reserved);
            }
        }
        return new WillPlan(null, io, reserved);
    }

    private record WillPlan(String failure, IOType io, Map<Key, Draw> reserved) implements BatchIORequirement.Plan {
        @Override public boolean valid() { return this.failure == null; }
        @Override public boolean execute() {
            if (!this.valid()) return false;
            for (Draw draw : this.reserved.values()) {
                double current = draw.tile.amount(draw.type);
                // Input must leave at least the limit, and output must not exceed it. Any miss
                // returns false before any will moves.
                if ((this.io == IOType.INPUT ? current - draw.amount < draw.limit : current + draw.amount > draw.limit)) return false;
            }
            for (Draw draw : this.reserved.values()) {
                if (this.io == IOType.INPUT) draw.tile.take(draw.type, draw.amount, false);
                else draw.tile.add(draw.type, draw.amount, false);
            }
            return true;
        }
    }
}
