/*
 * Builds a catalyst requirement from JSON by first parsing the object as an ingredient array
 * through IngredientArrayRequirementType.decode, then copying its candidates and chance into a
 * RequirementCatalyst. Optional tooltips and modifiers arrays are then read and attached to that
 * new requirement. Any IO type other than input is rejected before parsing starts.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;

/**
 * The {@code catalyst} type: an input ingredient array, parsed like
 * {@code ingredient_array_input}, plus optional {@code tooltips} and {@code modifiers}.
 *
 * <p>Input-only.
 */
public final class CatalystRequirementType implements RequirementType {

    public static final String NAME = "catalyst";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        if (ioType != IOType.INPUT) {
            throw new JsonParseException("catalyst is input-only");
        }
        // decode is called with catalyst mode off, so an amount, minAmount or maxAmount of 0 is
        // rejected here just as for a plain ingredient array.
        final RequirementIngredientArray parsed = IngredientArrayRequirementType.decode(ioType, json, false);
        final RequirementCatalyst requirement =
                new RequirementCatalyst(new ArrayList<>(parsed.getCandidates()), parsed.getChance());
        // A tooltips key that is not an array is ignored, and inside it only primitive entries are
        // kept; objects or nested arrays are skipped without error.
        if (json.has("tooltips") && json.get("tooltips").isJsonArray()) {
            for (final JsonElement tooltip : json.getAsJsonArray("tooltips")) {
                if (tooltip.isJsonPrimitive()) {
                    requirement.addTooltip(tooltip.getAsString());
                }
            }
        }
        if (json.has("modifiers") && json.get("modifiers").isJsonArray()) {
            for (final JsonElement modifierJson : json.getAsJsonArray("modifiers")) {
                if (!modifierJson.isJsonObject()) continue;
                final RecipeModifier modifier = RecipeModifier.deserialize(modifierJson.getAsJsonObject());
                // Entries that are not objects, or that RecipeModifier.deserialize returns null
                // for, are dropped without failing the parse.
                if (modifier != null) {
                    requirement.addModifier(modifier);
                }
            }
        }
        return requirement;
    }
}
