/*
 * Static entry point for scripts; it cannot be instantiated, and each newBuilder call returns a
 * new IngredientArrayPrimer to fill.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.IngredientArrayBuilder")
public final class IngredientArrayBuilder {

    private IngredientArrayBuilder() {}

    @ZenCodeType.Method
    public static IngredientArrayPrimer newBuilder() {
        return new IngredientArrayPrimer();
    }
}
