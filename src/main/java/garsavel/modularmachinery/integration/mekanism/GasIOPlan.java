/*
 * Works out, without changing anything, how a recipe's Mekanism gas inputs or outputs would spread
 * over the machine's gas hatches. It can later apply that plan in one go. planning walks each gas
 * requirement over the hatches that match its selector and direction, and records per-hatch
 * Transfer entries and running reservations. Each hatch may carry only one gas. execute merges the
 * transfers for each hatch and checks every hatch before changing any of them. For outputs,
 * planning first checks guaranteed fluid outputs, because a fluid tank hatch can also act as a gas
 * hatch.
 */
package garsavel.modularmachinery.integration.mekanism;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.tiles.base.GasTankAccess;
import garsavel.modularmachinery.common.tiles.base.GasTankProvider;
import garsavel.modularmachinery.common.tiles.base.MachineComponentTile;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Dry-run planner for Mekanism gas requirements. Each hatch holds a single gas, so planned
 * transfers are tracked as per-hatch reservations and hatches holding another gas are skipped.
 */
public final class GasIOPlan implements BatchIORequirement.Plan {

    /**
     * One planned move of a positive amount of the requirement's gas into or out of a single
     * hatch.
     */
    private record Transfer(GasTankAccess hatch, RequirementGas requirement, long amount) {
    }

    /**
     * Fixed when the plan is created. It decides whether execute extracts or inserts, and whether
     * input chances are rolled.
     */
    private final IOType direction;
    private final List<Transfer> transfers = new ArrayList<>();
    /**
     * Null while the plan is valid. Otherwise it holds the failure key or the requirement's
     * failure text, and planning stops at the first failure.
     */
    private String failure;

    private GasIOPlan(IOType direction) {
        this.direction = direction;
    }

    @Override
    public boolean valid() {
        return failure == null;
    }

    public String failure() {
        return failure;
    }

    public static GasIOPlan inputs(MachineContext context, List<Requirement> requirements, int parallelism) {
        return plan(context, requirements, parallelism, IOType.INPUT);
    }

    public static GasIOPlan outputs(MachineContext context, List<Requirement> requirements, int parallelism) {
        return plan(context, requirements, parallelism, IOType.OUTPUT);
    }

    /**
     * Builds the plan in requirement order. Earlier requirements reserve hatch space or contents
     * first, so later ones only see what is left.
     */
    private static GasIOPlan plan(
            MachineContext context,
            List<Requirement> requirements,
            int parallelism,
            IOType direction
    ) {
        GasIOPlan plan = new GasIOPlan(direction);
        // Maps each hatch, by identity, to the gas and total amount already planned for it. It is
        // used to deduct earlier transfers and to stop a second gas from sharing the hatch.
        IdentityHashMap<GasTankAccess, GasStack> reservations = new IdentityHashMap<>();
        // Filled during the fluid output pass. Later it is used to skip fluid tank hatches that
        // already have fluid planned.
        IdentityHashMap<IFluidHandler, Map<Integer, FluidStack>> fluidReservations = new IdentityHashMap<>();
        if (direction == IOType.OUTPUT) {
            for (Requirement req : requirements) {
                if (!(req instanceof RequirementFluid fluid) || fluid.getIOType() != IOType.OUTPUT) continue;
                // The fluid amount is scaled by parallelism, treated as at least 1, unless the
                // requirement is parallelize-unaffected. For example, 250 mB at parallelism 4
                // gives 1000.
                long amount = (long) fluid.getAmount() * (fluid.isParallelizeUnaffected() ? 1 : Math.max(1, parallelism));
                // The room check only runs when the amount fits in an int. A larger amount always
                // counts as not fitting.
                if (amount <= Integer.MAX_VALUE
                        && RequirementFluid.outputRoomFor(context.forSelector(fluid.getSelectorTag()),
                                                          fluid.asStack((int) amount),
                                                          (int) amount,
                                                          fluidReservations) >= amount) continue;
                // A fluid output that is not guaranteed may lack room without failing. A
                // guaranteed one that lacks room fails the whole plan.
                if (!fluid.isGuaranteed()) continue;
                plan.failure = "craftcheck.failure.fluid.output.space";
                return plan;
            }
        }
        for (Requirement requirement : requirements) {
            if (!(requirement instanceof RequirementGas gas) || gas.getIOType() != direction) continue;
            if (!gas.isResolvable()) {
                plan.failure = gas.describeFailure(context);
                return plan;
            }
            // A non-guaranteed output whose chance is zero or below reserves nothing.
            if (direction == IOType.OUTPUT && !gas.isGuaranteed() && gas.getChance() <= 0f) continue;
            int transferCheckpoint = plan.transfers.size();
            // Checkpoints taken so the work done for this requirement can be undone if it turns
            // out to be optional and does not fit.
            IdentityHashMap<GasTankAccess, GasStack> reservationCheckpoint = new IdentityHashMap<>(reservations);
            long remaining = gas.demand(parallelism);
            for (GasTankAccess hatch : tanks(context.forSelector(gas.getSelectorTag()), direction)) {
                // A fluid tank hatch is skipped if it holds fluid. For outputs it is also skipped
                // if fluid is already planned into it, so gas never goes into a tank holding or
                // expecting fluid.
                if (hatch instanceof TileFluidTank fluidHatch
                    && (!fluidHatch.getTank().isEmpty()
                        || direction == IOType.OUTPUT
                           && !fluidReservations.getOrDefault(context.internalFluidView(fluidHatch.m_58899_(), fluidHatch),
                                                             Map.of()).isEmpty())) {
                    continue;
                }
                GasStack stored = MekanismGasBridge.read(hatch);
                GasStack reserved = reservations.getOrDefault(hatch, GasStack.EMPTY);
                if (!reserved.isEmpty() && !gas.matches(reserved)) continue;
                long limit;
                if (direction == IOType.INPUT) {
                    if (!gas.matches(stored)) continue;
                    // Input limit is the stored amount minus what earlier transfers already take.
                    // For example, 600 stored minus 200 reserved leaves 400.
                    limit = stored.getAmount() - reserved.getAmount();
                } else {
                    if (!stored.isEmpty() && !gas.matches(stored)) continue;
                    // Output limit is the free space minus earlier reservations. For example,
                    // capacity 1000, 200 stored and 300 reserved leave 500. A requirement needing
                    // 800 then takes 500 here and looks for the other 300 in the next hatch.
                    limit = hatch.getGasCapacity() - stored.getAmount() - reserved.getAmount();
                }
                // A limit below zero is clamped to zero, so a hatch that is already full or empty
                // adds no transfer.
                long moved = Math.min(remaining, Math.max(0, limit));
                if (moved > 0) {
                    plan.transfers.add(new Transfer(hatch, gas, moved));
                    reservations.put(hatch, gas.asStack(reserved.getAmount() + moved));
                    remaining -= moved;
                }
                if (remaining <= 0) break;
            }
            if (remaining > 0) {
                // An optional output that cannot fully fit is dropped. Its partial transfers and
                // reservations are rolled back, so later requirements plan against the state from
                // before it.
                if (direction == IOType.OUTPUT && !gas.isGuaranteed()) {
                    plan.transfers.subList(transferCheckpoint, plan.transfers.size()).clear();
                    reservations.clear();
                    reservations.putAll(reservationCheckpoint);
                    continue;
                }
                plan.failure = gas.describeFailure(context);
                return plan;
            }
        }
        return plan;
    }

    /**
     * Lists the distinct gas tanks on components whose IO type matches the direction, in
     * component-position order. A provider may contribute several tanks. Identity-based dedup
     * keeps a tank that is reached twice from being counted twice.
     */
    private static List<GasTankAccess> tanks(MachineContext context, IOType direction) {
        ArrayList<GasTankAccess> result = new ArrayList<>();
        Set<GasTankAccess> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos pos : context.getComponentPositions()) {
            BlockEntity be = context.getLevel().m_7702_(pos);
            if (!(be instanceof MachineComponentTile comp) || comp.getIOType() != direction) continue;
            if (be instanceof GasTankProvider provider) {
                for (GasTankAccess tank : provider.gasTanks()) {
                    if (seen.add(tank)) result.add(tank);
                }
            } else if (be instanceof GasTankAccess tank && seen.add(tank)) {
                result.add(tank);
            }
        }
        return result;
    }

    /**
     * Returns false without changing any hatch if the plan is invalid or any hatch check fails.
     * Otherwise it applies every merged transfer.
     */
    @Override
    public boolean execute() {
        if (!valid()) return false;
        IdentityHashMap<RequirementGas, Boolean> outcomes = new IdentityHashMap<>();
        IdentityHashMap<GasTankAccess, GasStack> deltas = new IdentityHashMap<>();
        for (Transfer transfer : transfers) {
            // For inputs, each requirement is rolled once, and the result is cached by identity. A
            // failed roll skips all of that requirement's transfers, across every hatch.
            if (direction == IOType.INPUT
                && !outcomes.computeIfAbsent(transfer.requirement(), RequirementGas::roll)) {
                continue;
            }
            // Transfers to the same hatch are merged into one stack. For example, 300 and 200
            // become a single 500 request. This works because planning never gives a hatch two
            // different gases.
            GasStack current = deltas.getOrDefault(transfer.hatch(), GasStack.EMPTY);
            deltas.put(transfer.hatch(),
                       transfer.requirement().asStack(current.getAmount() + transfer.amount()));
        }
        // The first pass only checks: inputs need the same gas type in at least the requested
        // amount, and outputs need a simulated insert that leaves nothing over. So a failure
        // partway leaves every hatch untouched.
        for (Map.Entry<GasTankAccess, GasStack> delta : deltas.entrySet()) {
            IGasHandler handler = MekanismGasBridge.handler(delta.getKey(), true);
            GasStack requested = delta.getValue();
            if (direction == IOType.INPUT) {
                GasStack stored = handler.getChemicalInTank(0);
                if (!stored.isTypeEqual(requested) || stored.getAmount() < requested.getAmount()) return false;
            } else if (!handler.insertChemical(0, requested, Action.SIMULATE).isEmpty()) {
                return false;
            }
        }
        // The second pass performs the extractions or insertions that the first pass approved.
        for (Map.Entry<GasTankAccess, GasStack> delta : deltas.entrySet()) {
            IGasHandler handler = MekanismGasBridge.handler(delta.getKey(), true);
            if (direction == IOType.INPUT) {
                handler.extractChemical(0, delta.getValue().getAmount(), Action.EXECUTE);
            } else {
                handler.insertChemical(0, delta.getValue(), Action.EXECUTE);
            }
        }
        return true;
    }
}
