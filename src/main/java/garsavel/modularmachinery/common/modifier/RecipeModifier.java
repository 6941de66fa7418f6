package garsavel.modularmachinery.common.modifier;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeModifier")
public final class RecipeModifier {

    /**
     * The same strings are used for the JSON and NBT "io" values. Changing them makes saved tags
     * fail to load.
     */
    public static final String IO_INPUT = "input";
    public static final String IO_OUTPUT = "output";

    // --- operation values -------------------------------------------------------------------
    /** {@code modifier} is added to the base value. */
    public static final int OPERATION_ADD = 0;
    /** {@code modifier} is a factor on the base value. */
    public static final int OPERATION_MULTIPLY = 1;


    private final String target;
    private final IOType ioTarget;
    /**
     * Holds the "multiplier" value for both operations. With OPERATION_ADD it is an addend, not a
     * factor.
     */
    private final float modifier;
    private final int operation;
    private final boolean chance;

    public RecipeModifier(String target, IOType ioTarget, float modifier, int operation, boolean chance) {
        this.target = target;
        this.ioTarget = ioTarget;
        this.modifier = modifier;
        this.operation = operation;
        this.chance = chance;
    }

    /**
     * Parses one modifier rule from a {@code modifiers.json} entry. Returns
     * {@code null} for anything malformed.
     */
    public static RecipeModifier deserialize(JsonObject entry) {
        JsonElement target = entry.get("target");
        if (target == null || target.isJsonNull() || !target.isJsonPrimitive()) return null;

        JsonElement ioElement = entry.get("io");
        if (ioElement == null || ioElement.isJsonNull() || !ioElement.isJsonPrimitive()) return null;
        IOType io = null;
        String ioName = ioElement.getAsString();
        // Only the exact lowercase "input" or "output" is accepted. Anything else rejects the
        // rule.
        if (IO_INPUT.equals(ioName)) io = IOType.INPUT;
        else if (IO_OUTPUT.equals(ioName)) io = IOType.OUTPUT;
        if (io == null) return null;

        JsonElement multiplier = entry.get("multiplier");
        if (multiplier == null || multiplier.isJsonNull() || !multiplier.isJsonPrimitive()) return null;
        float modifier;
        try {
            modifier = multiplier.getAsFloat();
        } catch (NumberFormatException e) {
            return null;
        }

        JsonElement operationElement = entry.get("operation");
        if (operationElement == null || operationElement.isJsonNull() || !operationElement.isJsonPrimitive()) return null;
        int operation;
        try {
            operation = operationElement.getAsInt();
        } catch (NumberFormatException e) {
            return null;
        }
        // Only 0 and 1 are valid. Any other number rejects the whole rule rather than defaulting.
        if (operation < OPERATION_ADD || operation > OPERATION_MULTIPLY) return null;

        // Optional boolean flag; defaults to false.
        boolean chance = false;
        JsonElement affectChance = entry.get("affectChance");
        // Only a real JSON boolean counts. The string "true" or the number 1 leave chance false.
        if (affectChance != null && !affectChance.isJsonNull() && affectChance.isJsonPrimitive()
                && affectChance.getAsJsonPrimitive().isBoolean()) {
            chance = affectChance.getAsBoolean();
        }

        return new RecipeModifier(target.getAsString(), io, modifier, operation, chance);
    }

    public String getTarget() { return target; }
    public IOType getIOTarget() { return ioTarget; }
    public float getModifier() { return modifier; }
    public int getOperation() { return operation; }
    /** @return whether the modifier applies to the chance instead of the value. */
    public boolean isChance() { return chance; }

    // --- persistence ----------------------------------------------------------------------------

    /**
     * Serializes this rule into a compound tag.
     */
    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        // Keys mirror the JSON names, so both readers use the same vocabulary.
        tag.m_128359_("target", target);
        tag.m_128359_("io", ioTarget == IOType.INPUT ? IO_INPUT : IO_OUTPUT);
        tag.m_128350_("multiplier", modifier);
        tag.m_128405_("operation", operation);
        tag.m_128379_("affectChance", chance);
        return tag;
    }

    /**
     * Restores a rule previously written by {@link #serialize()}. Returns {@code null} for a missing
     * or malformed record instead of throwing.
     */
    public static RecipeModifier deserialize(CompoundTag tag) {
        // "affectChance" is deliberately not required, so older records without it still load.
        if (tag == null || !tag.m_128441_("target") || !tag.m_128441_("io")
                || !tag.m_128441_("multiplier") || !tag.m_128441_("operation")) {
            return null;
        }
        String ioName = tag.m_128461_("io");
        IOType io = IO_INPUT.equals(ioName) ? IOType.INPUT : (IO_OUTPUT.equals(ioName) ? IOType.OUTPUT : null);
        if (io == null) return null;
        int operation = tag.m_128451_("operation");
        // The same 0..1 operation range as the JSON reader applies, so a corrupted value drops the
        // record.
        if (operation < OPERATION_ADD || operation > OPERATION_MULTIPLY) return null;
        // Records without "affectChance" read false.
        return new RecipeModifier(tag.m_128461_("target"), io, tag.m_128457_("multiplier"),
                operation, tag.m_128471_("affectChance"));
    }

    // --- target ids -------------------------------------------------------------------------
    public static final List<String> REQUIREMENT_TARGETS = List.of(
            "modularmachinery:item",
            "modularmachinery:fluid",
            "modularmachinery:fluid_pertick",
            "modularmachinery:ingredient_array_input",
            "modularmachinery:energy",
            "modularmachinery:interface_number_input");

    /** The special target that scales the recipe's duration. */
    public static final String DURATION_TARGET = "modularmachinery:duration";

    /** @return whether {@code target} addresses a requirement type or the recipe-duration pseudo-target. */
    public static boolean isKnownTarget(String target) {
        // Anything outside REQUIREMENT_TARGETS and DURATION_TARGET is what unmatchedTarget
        // reports.
        return DURATION_TARGET.equals(target) || REQUIREMENT_TARGETS.contains(target);
    }

    /** @return {@code true} when this rule addresses the recipe duration (crafting time) rather than a requirement. */
    public boolean targetsDuration() {
        return DURATION_TARGET.equals(target);
    }

    /**
     * @return the first modifier target that is neither a requirement type nor the duration
     *         pseudo-target, or {@code null} when all targets are known.
     */
    public static String unmatchedTarget(Iterable<RecipeModifier> modifiers) {
        if (modifiers == null) return null;
        for (RecipeModifier m : modifiers) {
            // Null entries are skipped. Only the first unknown target is returned, even if there
            // are several.
            if (m != null && !isKnownTarget(m.target)) return m.target;
        }
        return null;
    }

    // --- matching ---------------------------------------------------------------------------

    /**
     * Folds the rules targeting {@link #DURATION_TARGET} into the recipe's crafting time
     * ({@link #OPERATION_ADD base + x}, then {@link #OPERATION_MULTIPLY * x}; chance rules have no
     * effect here). Accumulation happens in float; rounding is done in
     * {@link #effectiveDuration(Iterable, int)}.
     */
    public static float applyDurationModifiers(Iterable<RecipeModifier> modifiers, float baseTime) {
        if (modifiers == null) return baseTime;
        // All additions are summed before all factors apply, so rule order does not matter. Base
        // 10 with +2 and ×1.5 gives 18 either way, and two ×1.5 rules compound to ×2.25.
        float add = 0f;
        float mul = 1f;
        for (RecipeModifier modifier : modifiers) {
            // Chance rules and non-duration rules never change the time.
            if (modifier == null || !modifier.targetsDuration() || modifier.chance) continue;
            switch (modifier.operation) {
                case OPERATION_ADD:
                    add += modifier.modifier;
                    break;
                case OPERATION_MULTIPLY:
                    mul *= modifier.modifier;
                    break;
                default:
                    break;
            }
        }
        return (baseTime + add) * mul;
    }

    /**
     * The whole-tick duration of a recipe after the given modifier set — a single rounding at the end
     * of the float fold, so e.g. base 10 with a ×1.3 factor yields 13 (fractional sums like 10.5
     * round half-up). Clamped to at least one tick.
     */
    public static int effectiveDuration(Iterable<RecipeModifier> modifiers, int baseTime) {
        // Math.round on a float rounds half-up, so 10.5 becomes 11. The clamp turns zero or
        // negative results, such as a ×0 factor, into 1 tick.
        return Math.max(1, Math.round(applyDurationModifiers(modifiers, baseTime)));
    }

    /** @return whether this rule applies to the given requirement. */
    public boolean appliesTo(Requirement requirement) {
        // Duration rules are applied through effectiveDuration, never to individual requirements.
        if (targetsDuration()) return false;
        // The fluid target also covers per-tick fluid requirements, and the item target also
        // covers ingredient arrays, besides exact type id matches.
        boolean targetMatch = target.equals(requirement.typeId())
                || (target.equals("modularmachinery:fluid") && requirement instanceof RequirementFluidPerTick)
                || (target.equals("modularmachinery:item") && requirement instanceof RequirementIngredientArray);
        if (!targetMatch) return false;
        // A null ioTarget, which only the public constructor can produce, matches both directions.
        return ioTarget == null || ioTarget == requirement.getIOType();
    }

    /**
     * Returns the requirement scaled by this rule, or the requirement unchanged if the rule doesn't
     * apply to it (see {@link #appliesTo}).
     */
    public Requirement apply(Requirement requirement) {
        if (!appliesTo(requirement)) return requirement;
        // Operation and chance pass through unchanged, so the requirement decides how add,
        // multiply and chance scaling are applied.
        return requirement.scaled(modifier, operation, ioTarget, chance);
    }
}
