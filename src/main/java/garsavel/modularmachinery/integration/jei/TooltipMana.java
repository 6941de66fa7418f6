/*
 * Sums the recipe's mana requirements into up to four tooltip lines: one-off input, one-off
 * output, per-tick input and per-tick output. Each requirement is read back through its JSON form,
 * and lines appear in that fixed order.
 */
package garsavel.modularmachinery.integration.jei;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Totals the recipe's mana requirements into readable tooltip lines.
 */
public final class TooltipMana {

    private TooltipMana() {
    }

    /**
     * Returns an empty list when the recipe has no mana requirements. A line appears whenever at
     * least one matching requirement was seen, even if its amounts sum to zero.
     */
    public static List<Component> lines(MachineRecipe recipe) {
        long inputTotal = 0;
        long outputTotal = 0;
        long inputPerTick = 0;
        long outputPerTick = 0;
        boolean hasInput = false;
        boolean hasOutput = false;
        boolean hasInputPerTick = false;
        boolean hasOutputPerTick = false;
        // Requirements whose type id is mana but which are not BatchIORequirement instances are
        // passed over without adding to any total.
        for (Requirement requirement : recipe.requirements()) {
            if (!"modularmachinery:mana".equals(requirement.typeId())) {
                continue;
            }
            // Requirement interface doesn't expose amount directly; serialize to read it.
            // Totals are split by direction and by the optional "perTick" flag.
            if (requirement instanceof BatchIORequirement mana) {
                JsonObject json = new JsonObject();
                mana.writeJson(json);
                // A missing "perTick" key counts as false, so such a requirement adds to the
                // one-off totals.
                boolean perTick = json.has("perTick") && json.get("perTick").getAsBoolean();
                boolean input = requirement.getIOType() == IOType.INPUT;
                if (perTick) {
                    if (input) {
                        inputPerTick += json.get("amount").getAsLong();
                        hasInputPerTick = true;
                    } else {
                        outputPerTick += json.get("amount").getAsLong();
                        hasOutputPerTick = true;
                    }
                } else {
                    if (input) {
                        // Amounts with the same direction and kind add together. For example, two
                        // one-off inputs of 500 and 250 give a single input line showing 750.
                        inputTotal += json.get("amount").getAsLong();
                        hasInput = true;
                    } else {
                        outputTotal += json.get("amount").getAsLong();
                        hasOutput = true;
                    }
                }
            }
        }
        // Each line is keyed by a fixed translation key, with the summed total as its only
        // argument.
        ArrayList<Component> result = new ArrayList<>();
        if (hasInput)
            result.add(Component.m_237110_("jei.modularmachinery.mana.input", inputTotal));
        if (hasOutput)
            result.add(Component.m_237110_("jei.modularmachinery.mana.output", outputTotal));
        if (hasInputPerTick)
            result.add(Component.m_237110_("jei.modularmachinery.mana.input_rate", inputPerTick));
        if (hasOutputPerTick)
            result.add(Component.m_237110_("jei.modularmachinery.mana.output_rate", outputPerTick));
        return result;
    }
}
