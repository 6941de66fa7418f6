/*
 * Defines a recipe input that any item with a positive furnace burn time can satisfy, optionally
 * narrowed by a RecipeNbt filter. parse validates the JSON and builds the instance. Matching per
 * stack goes through burnTime and matches, while whole-inventory feasibility is delegated to
 * ItemInputPlan, both for a single start check and for the parallelism search. The parallelism
 * field is tied to the unaffected flag, and scaled copies carry both over.
 */
package garsavel.modularmachinery.common.crafting.requirement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementKeys;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.ForgeHooks;

public final class RequirementFuel extends SelectorRequirement implements Requirement.Parallelizable {

    private final int time;
    private final float chance;
    private final RecipeNbt nbt;
    private boolean unaffected;
    private int parallelism = 1;

    public RequirementFuel(int time, float chance, RecipeNbt nbt) {
        // The time must be non-negative and the chance must lie in [0,1]; the isFinite test also
        // rejects NaN, which would otherwise pass both range comparisons.
        if (time < 0 || !Float.isFinite(chance) || chance < 0F || chance > 1F) {
            throw new IllegalArgumentException("Invalid fuel time/chance");
        }
        this.time = time;
        this.chance = chance;
        this.nbt = Objects.requireNonNull(nbt);
    }

    public static RequirementFuel parse(IOType io, JsonObject json, boolean scaled) {
        if (io != IOType.INPUT) {
            throw new JsonParseException("any:fuel is input-only");
        }
        if (json.has("consumeDurability")) {
            throw new JsonParseException("Fuel cannot consume tool durability");
        }
        int time;
        try {
            // A string such as "200" is a primitive but not a number, so it is rejected here
            // rather than coerced.
            if (!json.has("time") || !json.get("time").isJsonPrimitive() || !json.getAsJsonPrimitive("time").isNumber()) {
                throw new IllegalArgumentException();
            }
            // intValueExact throws on fractions or out-of-int values (e.g. 1.5), and the catch
            // below turns that into a JsonParseException.
            time = json.get("time").getAsBigDecimal().intValueExact();
            // Unscaled recipes need at least one tick, while scaled ones may carry zero.
            if (time < (scaled ? 0 : 1)) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException invalid) {
            throw new JsonParseException("any:fuel requires a positive integer time", invalid);
        }
        RequirementFuel fuel = new RequirementFuel(time, RequirementKeys.chanceOf(json), RecipeNbt.read(json));
        // The parallelizeUnaffected key is read only for scaled recipes and is ignored otherwise.
        if (scaled && json.has("parallelizeUnaffected")) {
            fuel.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return fuel;
    }

    public int getTime() {
        return time;
    }

    public float getChance() {
        return chance;
    }

    public RecipeNbt getNbt() {
        return nbt;
    }

    public static int burnTime(ItemStack stack) {
        // Negative burn times reported by the hook are clamped to 0, so matches treats such items
        // as non-fuel.
        return stack.m_41619_() ? 0 : Math.max(0, ForgeHooks.getBurnTime(stack, RecipeType.f_44108_));
    }

    public boolean matches(ItemStack stack) {
        return burnTime(stack) > 0 && nbt.matches(stack.m_41783_());
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    @Override
    public String typeId() {
        return "modularmachinery:item";
    }

    @Override
    public boolean canStart(MachineContext context) {
        return ItemInputPlan.plan(context, List.of(this), 1, false).valid();
    }

    /**
     * Siblings are planned together with this requirement so that inputs drawn from shared slots
     * are counted once. Binary search over [0, maximum] with mid rounded up: for maximum 8 with
     * plans valid up to 5, mids 4 (ok), 6 (fail), 5 (ok) give 5. The long arithmetic keeps
     * high-low+1 from overflowing.
     */
    @Override
    public int getMaxParallelism(MachineContext context, int maximum, List<Requirement> siblings) {
        ArrayList<Requirement> inputs = new ArrayList<>(siblings == null ? List.of() : siblings);
        if (!inputs.contains(this)) {
            inputs.add(this);
        }
        // binary search for the largest parallelism whose input plan is still valid
        int low = 0;
        int high = Math.max(0, maximum);
        while (low < high) {
            int mid = low + (int) (((long) high - low + 1L) / 2L);
            if (ItemInputPlan.plan(context, inputs, mid, false).valid()) {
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
        // While unaffected, parallelism stays pinned at 1.
        if (!unaffected) {
            parallelism = value;
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return unaffected;
    }

    @Override
    public void setParallelizeUnaffected(boolean value) {
        unaffected = value;
        if (value) {
            parallelism = 1;
        }
    }

    @Override
    public Requirement scaled(float value, int operation, IOType io, boolean affectChance) {
        if (io != null && io != IOType.INPUT) {
            return this;
        }
        // With affectChance only the chance is scaled and clamped to [0,1]; otherwise only the
        // time is scaled, rounded and floored at 0.
        RequirementFuel copy = new RequirementFuel(
                affectChance ? time : Math.max(0, Math.round(Requirement.apply(time, value, operation))),
                affectChance ? Math.max(0F, Math.min(1F, Requirement.apply(chance, value, operation))) : chance,
                nbt);
        // The unaffected flag must be copied before parallelism, or setParallelism would overwrite
        // the pinned value of 1.
        copy.setParallelizeUnaffected(unaffected);
        copy.setParallelism(parallelism);
        return copySelectorTo(copy);
    }

    @Override
    public String describe() {
        return time + " furnace fuel ticks (INPUT)";
    }
}
