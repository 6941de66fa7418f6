package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * One text line per smart interface number requirement, in requirement order.
 */
public final class TooltipInterfaceNumberInput {

    private TooltipInterfaceNumberInput() {
    }

    /**
     * A type with its own JEI tooltip key gets that key, with its first jeiArgs arguments taken
     * from (min, max). Otherwise the line names the interface type and the accepted range.
     */
    public static List<String> lines(MachineRecipe recipe) {
        List<String> result = new ArrayList<>();
        for (Requirement requirement : recipe.requirements()) {
            if (!(requirement instanceof RequirementInterfaceNumInput number)) {
                continue;
            }
            // The type is looked up on the recipe's machine; an unknown machine gives null.
            SmartInterfaceType type = number.resolveType(MachineReloadListener.getLoader().findByName(recipe.machine()));
            Object[] bounds = {number.getMinValue(), number.getMaxValue()};
            if (type != null && !type.getJeiTooltip().isEmpty()) {
                result.add(Component.m_237110_(type.getJeiTooltip(),
                        Arrays.copyOf(bounds, Math.max(0, Math.min(bounds.length, type.getJeiArgs())))).getString());
            } else if (number.getMinValue() == number.getMaxValue()) {
                result.add(Component.m_237110_("jei.modularmachinery.interface_number.exact",
                        number.getInterfaceType(), number.getMinValue()).getString());
            } else {
                result.add(Component.m_237110_("jei.modularmachinery.interface_number.range",
                        number.getInterfaceType(), number.getMinValue(), number.getMaxValue()).getString());
            }
        }
        return result;
    }
}
