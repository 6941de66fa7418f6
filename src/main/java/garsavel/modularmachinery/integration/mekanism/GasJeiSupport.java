/*
 * Shows a recipe's gas and per-tick gas requirements as JEI slots that use Mekanism's gas
 * ingredient type. count and addSlots apply the same filter, so a caller can size its layout with
 * count before addSlots places the slots. Inputs and outputs are numbered separately from
 * caller-given start indexes and laid out in columns of a fixed height. Each slot gets a tooltip
 * with the amount, an optional selector and an optional chance.
 */
package garsavel.modularmachinery.integration.mekanism;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.machine.IOType;

import mekanism.api.chemical.gas.GasStack;
import mekanism.client.jei.MekanismJEI;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.network.chat.Component;

/**
 * JEI presentation for gas requirements, using Mekanism's own gas ingredient type for the slots.
 */
public final class GasJeiSupport {

    private GasJeiSupport() {
    }

    /**
     * Counts the requirements of one direction that addSlots would place. Requirements whose gas
     * cannot be resolved are left out in both methods.
     */
    public static int count(MachineRecipe recipe, IOType direction) {
        int total = 0;
        for (Requirement requirement : recipe.requirements()) {
            if (requirement instanceof RequirementGas gas
                && gas.getIOType() == direction && gas.isResolvable()) total++;
            if (requirement instanceof RequirementGasPerTick perTick
                && perTick.getIOType() == direction && perTick.isResolvable()) total++;
        }
        return total;
    }

    /**
     * The start indexes let gas slots continue the numbering of slots the caller has already
     * placed. xMaxRecipes is the number of slots per column, and it must be positive because it is
     * used as a divisor.
     */
    public static void addSlots(
            IRecipeLayoutBuilder builder,
            MachineRecipe recipe,
            int startInput,
            int startOutput,
            int inSlotX,
            int outSlotX,
            int startX,
            int paddedSlotSize,
            int xMaxRecipes
    ) {
        int input = startInput;
        int output = startOutput;
        for (Requirement requirement : recipe.requirements()) {
            if (!(requirement instanceof RequirementGas)
                && !(requirement instanceof RequirementGasPerTick)) continue;
            boolean in = requirement.getIOType() == IOType.INPUT;
            String selector = requirement.getSelectorTag();
            GasStack stack;
            int amount;
            boolean guaranteed;
            float chance;
            if (requirement instanceof RequirementGas gas) {
                // Unresolvable requirements are skipped before any index is used, so they leave no
                // gaps in the grid.
                if (!gas.isResolvable()) continue;
                stack = gas.asStack();
                amount = gas.getAmount();
                guaranteed = gas.isGuaranteed();
                chance = gas.getChance();
            } else {
                RequirementGasPerTick rate = (RequirementGasPerTick) requirement;
                if (!rate.isResolvable()) continue;
                stack = rate.asStack();
                amount = rate.getAmount();
                // Per-tick rates have no chance, so their tooltip never shows a chance line.
                guaranteed = true;
                chance = 1f;
            }
            int current;
            if (in) {
                current = input;
                input++;
            } else {
                current = output;
                output++;
            }
            // The column is the index divided by xMaxRecipes. Input columns grow rightwards from
            // inSlotX and output columns grow leftwards from outSlotX. For example, with 3 per
            // column and a padded size of 18, input index 4 is in column 1, placed 18 to the right
            // of inSlotX.
            int slotX = in
                    ? inSlotX + (current / xMaxRecipes) * paddedSlotSize
                    : outSlotX - (current / xMaxRecipes) * paddedSlotSize;
            // The row is the index modulo xMaxRecipes. Index 4 with 3 per column is row 1, placed
            // 18 below startX.
            int slotY = startX + (current % xMaxRecipes) * paddedSlotSize;
            ((IRecipeSlotBuilder) builder.addSlot(in ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                            slotX, slotY)
                    .addIngredient(MekanismJEI.TYPE_GAS, stack))
                    .addRichTooltipCallback((slotView, tooltip) -> {
                        // The amount is shown as declared, without parallelism. A "/tick" suffix
                        // marks per-tick rates.
                        tooltip.add(Component.m_237113_(amount + " mB"
                                + (requirement instanceof RequirementGasPerTick ? "/tick" : "")));
                        if (selector != null) {
                            tooltip.add(Component.m_237110_(
                                    "jei.modularmachinery.selector", selector));
                        }
                        if (!guaranteed) {
                            // The chance is shown as a whole percentage. For example, 0.125 rounds
                            // to 13%.
                            tooltip.add(Component.m_237113_(Math.round(chance * 100f) + "% chance"));
                        }
                    });
        }
    }
}
