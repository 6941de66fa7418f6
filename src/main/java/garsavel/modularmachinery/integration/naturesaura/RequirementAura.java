/*
 * Drains aura from, or stores aura into, the aura provider components of a machine, in the
 * direction set by its IOType. Every check and action builds an AuraPlan through plan(), which
 * walks the selected component positions and spreads the scaled amount over matching providers.
 * While doing so it keeps each affected area at or above min (input) or at or below max (output).
 * A plan is tested with valid() and applied with execute(), which simulates every draw again
 * before committing any of them. Parallelism multiplies the amount unless the unaffected flag is
 * set, and getMaxParallelism searches for the largest copy count that still plans validly.
 */
package garsavel.modularmachinery.integration.naturesaura;

import com.google.gson.JsonObject;

import de.ellpeck.naturesaura.api.aura.type.IAuraType;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class RequirementAura extends SelectorRequirement implements Requirement.Parallelizable,
        BatchIORequirement {

    private final IOType io;
    private final int amount;
    private final int min;
    private final int max;
    private final IAuraType type;
    /**
     * Stays at least 1, and is pinned to 1 while unaffected is true.
     */
    private int parallelism = 1;
    private boolean unaffected;

    public RequirementAura(IOType io, int amount, IAuraType type, int min, int max)
    {
        this.io = io;
        this.amount = amount;
        this.type = type;
        this.min = min;
        this.max = max;
    }

    public int amount()
    {
        return amount;
    }

    public String auraName()
    {
        return type.getName().toString();
    }

    @Override
    public IOType getIOType()
    {
        return io;
    }

    @Override
    public String typeId()
    {
        return "modularmachinery:aura";
    }

    @Override
    public String describe()
    {
        return io.name().toLowerCase(Locale.ROOT) + " " + amount + " " + auraName() + " aura";
    }

    @Override
    public String describeFailure(MachineContext context)
    {
        return "error.modularmachinery.requirement.aura." + (io == IOType.INPUT ? "less" : "more");
    }

    @Override
    public boolean canStart(MachineContext context)
    {
        // Plans a single copy of this requirement alone, so siblings sharing the same providers
        // are not counted here.
        return plan(context, List.of(this), 1, io).valid();
    }

    @Override
    public boolean canFinish(MachineContext context)
    {
        return canStart(context);
    }

    @Override
    public boolean canEmit(MachineContext context, int copies)
    {
        // Inputs always pass; outputs must find room for every copy.
        return io != IOType.OUTPUT || plan(context, List.of(this), copies, io).valid();
    }

    @Override
    public boolean consume(MachineContext context, int copies)
    {
        // Always plans INPUT, and plan skips requirements of the other direction, so on an OUTPUT
        // requirement this plans nothing and returns true.
        return plan(context, List.of(this), copies, IOType.INPUT).execute();
    }

    @Override
    public int produce(MachineContext context, int copies)
    {
        AuraPlan auraPlan = plan(context, List.of(this), copies, IOType.OUTPUT);
        // Reports the sum of all planned draw amounts, capped at Integer.MAX_VALUE, or 0 when
        // execute refuses.
        return auraPlan.execute() ? (int) Math.min(Integer.MAX_VALUE, auraPlan.draws.values().stream()
                .mapToLong(Draw::amount).sum()) : 0;
    }

    @Override
    public BatchIORequirement.Plan planInputs(MachineContext context, List<Requirement> all, int copies)
    {
        return plan(context, all, copies, IOType.INPUT);
    }

    @Override
    public BatchIORequirement.Plan planOutputs(MachineContext context, List<Requirement> all, int copies)
    {
        return plan(context, all, copies, IOType.OUTPUT);
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> all, int copies)
    {
        return plan(context, all, copies, IOType.OUTPUT).failure;
    }

    @Override
    public int getParallelism()
    {
        return parallelism;
    }

    @Override
    public void setParallelism(int value)
    {
        if (!unaffected) {
            parallelism = Math.max(1, value);
        }
    }

    @Override
    public boolean isParallelizeUnaffected()
    {
        return unaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean value)
    {
        unaffected = value;
        if (value) {
            parallelism = 1;
        }
    }

    @Override
    public int getMaxParallelism(MachineContext context, int maxParallelism, List<Requirement> siblings)
    {
        // Siblings may be null; this requirement is appended if absent, so providers shared with
        // siblings are charged for every requirement at once.
        ArrayList<Requirement> all = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!all.contains(this)) {
            all.add(this);
        }
        int low = 0;
        int high = Math.max(0, maxParallelism);
        while (low < high) {
            // The midpoint rounds up so that low = mid always advances: with low 0 and high 1, mid
            // is 1, and if that fails high drops to 0. The long arithmetic keeps high - low + 1
            // from overflowing.
            int mid = low + (int) (((long) high - low + 1L) / 2L);
            if (plan(context, all, mid, io).valid()) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public void writeJson(JsonObject json)
    {
        json.addProperty("amount", amount);
        json.addProperty("aura-type", auraName());
        json.addProperty("min-aura", min);
        json.addProperty("max-aura", max);
        json.addProperty("parallelizeUnaffected", unaffected);
    }

    @Override
    public Requirement scaled(float factor, int optionalRemainingOperations, IOType ioType, boolean forcePercent)
    {
        // Returns this unchanged when percentage scaling is forced or the direction filter names
        // the other IOType.
        if (forcePercent || (ioType != null && ioType != io)) {
            return this;
        }
        RequirementAura copy = new RequirementAura(io, Math.max(0,
                Math.round(Requirement.apply(amount, factor, optionalRemainingOperations))), type, min, max);
        // The unaffected flag is copied first so that setParallelism is ignored for an unaffected
        // copy, leaving it at 1.
        copy.setParallelizeUnaffected(unaffected);
        copy.setParallelism(parallelism);
        return copySelectorTo(copy);
    }

    /**
     * Holds the cumulative amount planned at one position, plus the area and spot values read when
     * it was recorded; execute compares against these snapshots.
     */
    private record Draw(TileAuraProvider tile, long amount, long initialArea, int initialSpot)
    {
    }

    /**
     * The min (input) or max (output) bound the provider's area must still respect once all draws
     * are counted.
     */
    private record Limit(TileAuraProvider tile, int limit)
    {
    }

    private static boolean overlaps(BlockPos source, BlockPos other)
    {
        return source.m_123331_(other) <= 1.0D;
    }

    /**
     * The tile's current area total, moved by every planned draw whose position passes overlaps:
     * minus for input, plus for output.
     */
    private static long projected(TileAuraProvider tile, Map<BlockPos, Draw> draws, IOType io)
    {
        long result = tile.amount();
        for (Map.Entry<BlockPos, Draw> entry : draws.entrySet()) {
            if (overlaps(tile.m_58899_(), entry.getKey())) {
                result += io == IOType.INPUT ? -entry.getValue().amount : entry.getValue().amount;
            }
        }
        return result;
    }

    private static AuraPlan plan(MachineContext context, List<Requirement> all, int copies, IOType io)
    {
        LinkedHashMap<BlockPos, Draw> draws = new LinkedHashMap<>();
        ArrayList<Limit> limits = new ArrayList<>();
        // Boolean order puts false first, so requirements that must succeed claim capacity before
        // outputs that ignore the output check.
        List<Requirement> ordered = all.stream()
                .sorted(Comparator.comparing(Requirement::isIgnoreOutputCheck))
                .toList();
        for (Requirement raw : ordered) if (raw instanceof RequirementAura requirement && requirement.io == io) {
            // With amount 50 and 3 copies this is 150; an unaffected requirement stays at 50.
            long remaining = (long) requirement.amount * (requirement.unaffected ? 1 : Math.max(1, copies));
            Set<Long> chunks = new HashSet<>();
            for (BlockPos pos : context.forSelector(requirement.getSelectorTag()).getComponentPositions()) {
                if (remaining == 0L) {
                    break;
                }
                if (!(context.getLevel().m_7702_(pos) instanceof TileAuraProvider tile) ||
                        tile.getIOType() != io || !tile.auraType().equals(requirement.type)) {
                    continue;
                }
                long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                // The chunk set is fresh for each requirement, so a requirement takes from at most
                // one provider per chunk.
                if (!chunks.add(chunk)) {
                    continue;
                }
                long held = projected(tile, draws, io);
                // For an input holding 1_000_300 with min 1_000_000, 300 may be taken; outputs use
                // the gap below max.
                long available = io == IOType.INPUT ? held - requirement.min : requirement.max - held;
                Draw prior = draws.get(pos);
                long paid = prior == null ? 0L : prior.amount;
                // The spot value after earlier draws at this position must stay within int range
                // once this take is added.
                long spot = tile.spotAmount() + (io == IOType.INPUT ? -paid : paid);
                available = Math.min(available, io == IOType.INPUT ?
                        spot - Integer.MIN_VALUE : Integer.MAX_VALUE - spot);
                // paid + take must fit the int that change accepts.
                available = Math.min(available, Integer.MAX_VALUE - paid);
                // A provider planned earlier that overlaps this one must still satisfy its own
                // bound after this draw.
                for (Limit limit : limits) {
                    if (overlaps(pos, limit.tile.m_58899_())) {
                        long after = projected(limit.tile, draws, io);
                        available = Math.min(available, io == IOType.INPUT ?
                                after - limit.limit : limit.limit - after);
                    }
                }
                long take = Math.min(remaining, Math.max(0L, available));
                if (take > 0L) {
                    draws.put(pos.m_7949_(), new Draw(tile, paid + take, tile.amount(), tile.spotAmount()));
                    // One limit is recorded per take, so the same tile can appear more than once.
                    limits.add(new Limit(tile, io == IOType.INPUT ? requirement.min : requirement.max));
                    remaining -= take;
                }
            }
            // An unmet remainder fails the plan at this requirement, except for outputs that
            // ignore the output check, whose shortfall is dropped.
            if (remaining > 0L && (io != IOType.OUTPUT || !requirement.isIgnoreOutputCheck())) {
                return new AuraPlan(requirement.describeFailure(context), io, draws, limits);
            }
        }
        return new AuraPlan(null, io, draws, limits);
    }

    private record AuraPlan(String failure, IOType io, Map<BlockPos, Draw> draws, List<Limit> limits)
            implements BatchIORequirement.Plan
    {
        @Override
        public boolean valid()
        {
            return failure == null;
        }

        @Override
        public boolean execute()
        {
            if (!valid()) {
                return false;
            }
            // Aborts if m_58901_() is true, if the area or spot changed since planning, or if a
            // simulated change moves a different amount.
            for (Draw draw : draws.values()) {
                if (draw.tile.m_58901_() ||
                        draw.tile.amount() != draw.initialArea ||
                        draw.tile.spotAmount() != draw.initialSpot ||
                        draw.tile.change((int) draw.amount, io, true) != draw.amount) {
                    return false;
                }
            }
            // Limits are checked again against the live amounts before anything is committed.
            for (Limit limit : limits) {
                long after = RequirementAura.projected(limit.tile, draws, io);
                if (io == IOType.INPUT ? after < limit.limit : after > limit.limit) {
                    return false;
                }
            }
            // Reached only after every draw simulated exactly and every limit held.
            for (Draw draw : draws.values()) {
                draw.tile.change((int) draw.amount, io, false);
            }
            return true;
        }
    }
}
