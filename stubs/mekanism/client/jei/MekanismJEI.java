// Stand-in for Mekanism's JEI plugin (mekanism.client.jei.MekanismJEI): the JEI ingredient type of gases.
package mekanism.client.jei;

import mekanism.api.chemical.gas.GasStack;

import mezz.jei.api.ingredients.IIngredientType;

public final class MekanismJEI {
    public static final IIngredientType<GasStack> TYPE_GAS = () -> GasStack.class;

    private MekanismJEI() {
    }
}
