/*
 * Parses the JSON of a demon will requirement into a RequirementWill. amount is mandatory, while
 * min defaults to 0 and max to 100, and each must be a finite, non-negative JSON number. will-type
 * must be a string: "raw" maps to DEFAULT, and only corrosive, destructive, vengeful and steadfast
 * are accepted otherwise. perTick may only be absent or false, and every rejection is a
 * JsonParseException.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.machine.IOType;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;

public final class WillRequirementType implements RequirementType {

    @Override
    public String requiresModid() { return "bloodmagic"; }

    @Override
    public Requirement createRequirement(IOType io, JsonObject json) {
        // A NaN fallback makes amount required, because number throws when the key is missing and
        // the fallback is not finite.
        double amount = number(json, "amount", Double.NaN);
        double min = number(json, "min", 0.0D);
        double max = number(json, "max", 100.0D);
        if (!json.has("will-type") || !json.get("will-type").isJsonPrimitive() ||
                !json.getAsJsonPrimitive("will-type").isString()) {
            throw new JsonParseException("will requires will-type");
        }
        String name = json.get("will-type").getAsString();
        // "raw" is mapped on its own, so the enum's default name is not accepted: "wrong" or
        // "default" both throw.
        EnumDemonWillType type = "raw".equals(name)
                ? EnumDemonWillType.DEFAULT
                : switch (name) {
                    case "corrosive", "destructive", "vengeful", "steadfast" -> EnumDemonWillType.getType(name);
                    default -> throw new JsonParseException("Invalid demon will type: " + name);
                };
        // perTick set to false is allowed; true or any non-boolean value is rejected.
        if (json.has("perTick") && (!json.get("perTick").isJsonPrimitive() ||
                !json.getAsJsonPrimitive("perTick").isBoolean() || json.get("perTick").getAsBoolean())) {
            throw new JsonParseException("Source will requirements are one-shot; perTick is unsupported");
        }
        return new RequirementWill(io, amount, type, min, max);
    }

    /**
     * Nothing here compares min with max, so a min of 200 with the default max of 100 is accepted.
     */
    private static double number(JsonObject json, String name, double fallback) {
        if (!json.has(name)) {
            if (Double.isFinite(fallback)) {
                return fallback;
            }
            throw new JsonParseException("will requires " + name);
        }
        if (!json.get(name).isJsonPrimitive() || !json.getAsJsonPrimitive(name).isNumber()) {
            throw new JsonParseException("will " + name + " must be a number");
        }
        double result = json.get(name).getAsDouble();
        // An overflowing literal such as 1e999 reads as infinity and is rejected here, as is any
        // negative value.
        if (!Double.isFinite(result) || result < 0.0D) {
            throw new JsonParseException("will " + name + " must be finite and non-negative");
        }
        return result;
    }
}
