/*
 * Recipe requirement that consumes or produces a fixed amount of one Mekanism gas, with an
 * optional chance for outputs. The constructor normalises the id, amount and chance and resolves
 * the Gas once. Start checks and transfers are handed to GasIOPlan, which is built from a list of
 * requirements and a copy count. The parallel limit is a binary search over that plan's validity.
 * Setting parallelizeUnaffected pins demand to one copy and parallelism to 1.
 */
package garsavel.modularmachinery.integration.mekanism;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;

import net.minecraft.resources.ResourceLocation;

public final class RequirementGas extends SelectorRequirement implements Requirement.Parallelizable, BatchIORequirement {
    private final IOType ioType;
    private final String rawId;
    private final int amount;
    private final float chance;
    private final Gas gas;
    /**
     * Stays 1 while parallelizeUnaffected is set, because setParallelism ignores calls then and
     * enabling the flag resets it.
     */
    private int parallelism = 1;
    private boolean parallelizeUnaffected;

    public RequirementGas(IOType ioType, String rawId, long amount, float chance) {
        this.ioType = Objects.requireNonNull(ioType);
        String name = rawId == null ? "" : rawId;
        // An id without a colon gets the mekanism namespace: "hydrogen" becomes
        // "mekanism:hydrogen", and a null id becomes "mekanism:".
        this.rawId = name.indexOf(':') < 0 ? "mekanism:" + name : name;
        // Clamps the amount to the int range: -5 becomes 0, and 5000000000 becomes
        // Integer.MAX_VALUE.
        this.amount = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, amount));
        // NaN or infinite chances become 1. Others are clamped to [0, 1], so 1.5 becomes 1 and
        // -0.2 becomes 0.
        this.chance = Float.isFinite(chance) ? Math.max(0F, Math.min(1F, chance)) : 1F;
        ResourceLocation id = ResourceLocation.m_135820_(this.rawId);
        // When the call returns null, gas stays null and isResolvable reports false.
        this.gas = id == null ? null : MekanismAPI.gasRegistry().getValue(id);
    }

    public GasStack asStack(long count) {
        return isResolvable() && count > 0L ? new GasStack(gas, count) : GasStack.EMPTY;
    }

    public GasStack asStack() {
        return asStack(amount);
    }

    public String getRawId() {
        return rawId;
    }

    public int getAmount() {
        return amount;
    }

    public float getChance() {
        return chance;
    }

    public boolean isResolvable() {
        return gas != null && !gas.isEmptyType();
    }

    public boolean isGuaranteed() {
        return chance >= 1F;
    }

    public boolean matches(GasStack stored) {
        return isResolvable() && !stored.isEmpty() && stored.isTypeEqual(gas);
    }

    /**
     * The amount is cast to long before multiplying so large products cannot overflow. Example:
     * amount 250 with 4 copies gives 1000. Copies of 0 still count as 1, and with
     * parallelizeUnaffected set the demand is always 250.
     */
    public long demand(int copies) {
        return (long) amount * (parallelizeUnaffected ? 1 : Math.max(1, copies));
    }

    /**
     * Chance 0 never succeeds and chance 1 always does. With the modularmachinery.selfTest system
     * property true, any positive chance succeeds; otherwise it is a random draw.
     */
    public boolean roll() {
        return chance > 0F && (chance >= 1F || Boolean.getBoolean("modularmachinery.selfTest")
                || ThreadLocalRandom.current().nextFloat() < chance);
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    @Override
    public String typeId() {
        return "modularmachinery:gas";
    }

    @Override
    public String describe() {
        return (ioType == IOType.INPUT ? "input " : "output ") + amount + "mB " + rawId;
    }

    @Override
    public String describeFailure(MachineContext context) {
        return ioType == IOType.INPUT ? "craftcheck.failure.gas.input" : "craftcheck.failure.gas.output.space";
    }

    @Override
    public boolean canStart(MachineContext context) {
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return true;
        }
        // Both branches test a plan for this requirement alone at one copy.
        return ioType == IOType.INPUT
                ? GasIOPlan.inputs(context, List.of(this), 1).valid()
                : GasIOPlan.outputs(context, List.of(this), 1).valid();
    }

    @Override
    public boolean canFinish(MachineContext context) {
        return canStart(context);
    }

    @Override
    public boolean canEmit(MachineContext context, int copies) {
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return true;
        }
        // Inputs always pass; only output space is checked for the given copy count.
        return ioType != IOType.OUTPUT || GasIOPlan.outputs(context, List.of(this), copies).valid();
    }

    @Override
    public int getMaxParallelism(MachineContext context, int max, List<Requirement> siblings) {
        if (ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return max;
        }
        // The siblings are copied and this requirement is added once, so the plan weighs its
        // demand together with theirs.
        List<Requirement> all = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!all.contains(this)) {
            all.add(this);
        }
        int low = 0;
        int high = Math.max(0, max);
        while (low < high) {
            // The midpoint rounds up so that low = mid always progresses, and long arithmetic
            // avoids int overflow. Example with max 10 and plans fitting up to 6: mid 5 fits, 8
            // fails, 6 fits, 7 fails, giving 6. If one copy does not fit, the result is 0.
            int mid = low + (int) (((long) high - low + 1L) / 2L);
            boolean fits = ioType == IOType.INPUT
                    ? GasIOPlan.inputs(context, all, mid).valid()
                    : GasIOPlan.outputs(context, all, mid).valid();
            if (fits) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public int getParallelism() {
        return parallelism;
    }

    @Override
    public void setParallelism(int value) {
        if (!parallelizeUnaffected) {
            parallelism = Math.max(1, value);
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return parallelizeUnaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean value) {
        parallelizeUnaffected = value;
        if (value) {
            parallelism = 1;
        }
    }

    @Override
    public boolean consume(MachineContext context, int copies) {
        // Builds and executes an input plan for this requirement alone and returns its result as
        // is.
        return GasIOPlan.inputs(context, List.of(this), copies).execute();
    }

    @Override
    public int produce(MachineContext context, int copies) {
        // Inputs and failed chance rolls produce nothing and report 0.
        if (ioType != IOType.OUTPUT || !roll()) {
            return 0;
        }
        GasIOPlan plan = GasIOPlan.outputs(context, List.of(this), copies);
        // When the output check is ignored, the full demand is reported whether or not the plan's
        // execution succeeded.
        if (isIgnoreOutputCheck()) {
            plan.execute();
            return (int) Math.min(Integer.MAX_VALUE, demand(copies));
        }
        return plan.execute() ? (int) Math.min(Integer.MAX_VALUE, demand(copies)) : 0;
    }

    @Override
    public BatchIORequirement.Plan planInputs(MachineContext context, List<Requirement> requirements, int copies) {
        return GasIOPlan.inputs(context, requirements, copies);
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> requirements, int copies) {
        // Requirements that ignore the output check are dropped before the plan reports its
        // failure key.
        return GasIOPlan.outputs(context, requirements.stream()
                .filter(requirement -> !requirement.isIgnoreOutputCheck())
                .toList(), copies).failure();
    }

    @Override
    public void writeJson(JsonObject json) {
        json.addProperty("gas", rawId);
        json.addProperty("amount", amount);
        json.addProperty("chance", chance);
        json.addProperty("parallelizeUnaffected", parallelizeUnaffected);
    }

    @Override
    public Requirement scaled(float value, int operation, IOType io, boolean chanceFlag) {
        // A request aimed at the other direction returns this same instance unchanged.
        if (io != null && io != ioType) {
            return this;
        }
        // Either the chance or the amount is scaled, never both. A scaled amount is rounded with a
        // floor of 0, and a scaled chance is clamped again by the constructor, so 1.3 becomes 1.
        float scaled = Requirement.apply(chanceFlag ? chance : amount, value, operation);
        RequirementGas copy = copySelectorTo(new RequirementGas(ioType,
                rawId,
                chanceFlag ? amount : Math.max(0, Math.round(scaled)),
                chanceFlag ? scaled : chance));
        // The flag is set first so that, when it is true, the following setParallelism is ignored
        // and parallelism stays 1.
        copy.setParallelizeUnaffected(parallelizeUnaffected);
        copy.setParallelism(parallelism);
        return copy;
    }
}
