/*
 * Checks that consumeDurability is present and above zero, then hands the whole object to
 * ItemRequirementType, which reads the key again and applies it; e.g. a missing key or 0 is
 * rejected here, while 3 passes on to the item parser.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

/**
 * The {@code item_durability} type: an {@code item} requirement that must carry a positive
 * {@code consumeDurability}.
 */
public final class ItemDurabilityRequirementType implements RequirementType {

    public static final String NAME = "item_durability";

    @Override
    public Requirement createRequirement(final IOType ioType, final JsonObject json) {
        if (!json.has("consumeDurability") || json.get("consumeDurability").getAsInt() <= 0) {
            throw new JsonParseException("item_durability requires a positive consumeDurability");
        }
        return new ItemRequirementType().createRequirement(ioType, json);
    }
}
