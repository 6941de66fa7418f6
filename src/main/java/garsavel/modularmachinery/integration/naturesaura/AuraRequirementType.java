/*
 * Turns the JSON object of an aura requirement into a RequirementAura, active only when the
 * naturesaura mod is present. It demands a non-negative integer amount and a registered aura type,
 * rejects perTick unless it is exactly false, and fills unset min-aura and max-aura with the int
 * extremes. It also applies an optional boolean batch exemption. Every malformed input ends in a
 * JsonParseException.
 */
package garsavel.modularmachinery.integration.naturesaura;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.ellpeck.naturesaura.api.NaturesAuraAPI;
import de.ellpeck.naturesaura.api.aura.type.IAuraType;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

import net.minecraft.resources.ResourceLocation;

public final class AuraRequirementType implements RequirementType {

    @Override
    public String requiresModid() {
        return "naturesaura";
    }

    @Override
    public Requirement createRequirement(IOType ioType, JsonObject json) {
        // A null fallback makes amount mandatory.
        int amount = integer(json, "amount", null); if (amount < 0) throw new JsonParseException("aura amount must be non-negative");
        if (!json.has("aura-type") || !json.get("aura-type").isJsonPrimitive() || !json.getAsJsonPrimitive("aura-type").isString()) throw new JsonParseException("aura requires an aura-type identifier");
        // A null identifier is treated the same as a type missing from the aura registry.
        ResourceLocation id = ResourceLocation.m_135820_(json.get("aura-type").getAsString()); IAuraType type = id == null ? null : NaturesAuraAPI.AURA_TYPES.get(id);
        if (type == null) throw new JsonParseException("Unknown aura-type: " + json.get("aura-type"));
        // perTick is accepted only as the literal boolean false. Anything else, including true, a
        // string or a number, is rejected.
        if (json.has("perTick") && (!json.get("perTick").isJsonPrimitive() || !json.getAsJsonPrimitive("perTick").isBoolean() || json.get("perTick").getAsBoolean()))
            throw new JsonParseException("Source aura requirements are one-shot, not perTick");
        // An absent minimum defaults to Integer.MIN_VALUE, which lets aura be drawn below zero,
        // and an absent maximum defaults to Integer.MAX_VALUE.
        RequirementAura result = new RequirementAura(ioType, amount, type, integer(json, "min-aura", Integer.MIN_VALUE), integer(json, "max-aura", Integer.MAX_VALUE));
        if (json.has("parallelizeUnaffected")) {
            if (!json.get("parallelizeUnaffected").isJsonPrimitive() || !json.getAsJsonPrimitive("parallelizeUnaffected").isBoolean())
                throw new JsonParseException("aura parallelizeUnaffected must be boolean");
            result.setParallelizeUnaffected(json.get("parallelizeUnaffected").getAsBoolean());
        }
        return result;
    }

    private static int integer(JsonObject json, String key, Integer fallback) {
        // A present key is still validated even when a fallback exists.
        if (!json.has(key) && fallback != null) return fallback;
        if (!json.has(key) || !json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isNumber()) throw new JsonParseException("aura " + key + " must be an integer");
        // intValueExact rejects both fractional values such as 1.5 and values beyond int such as
        // 2147483648. A value like 1.0 passes as 1, because its fraction is zero.
        try { return json.get(key).getAsBigDecimal().intValueExact(); }
        catch (ArithmeticException ex) { throw new JsonParseException("aura " + key + " is outside the integer range", ex); }
    }
}
