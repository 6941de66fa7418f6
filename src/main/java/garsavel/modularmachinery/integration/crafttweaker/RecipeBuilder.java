/*
 * Static factory for RecipePrimer. The shorter overloads default priority to 0 and cancel to
 * false, a duration below 1 is raised to 1, and both the recipe name and the machine name are
 * normalised into resource-location form first.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.RecipeBuilder")
public final class RecipeBuilder {

    private RecipeBuilder() {
    }

    @ZenCodeType.Method
    public static RecipePrimer newBuilder(String name, String machine, int duration) {
        return newBuilder(name, machine, duration, 0, false);
    }

    @ZenCodeType.Method
    public static RecipePrimer newBuilder(String name, String machine, int duration, int priority) {
        return newBuilder(name, machine, duration, priority, false);
    }

    @ZenCodeType.Method
    public static RecipePrimer newBuilder(String name, String machine, int duration, int priority, boolean cancel) {
        // Math.max clamps duration, so 0 or -20 becomes a one-tick recipe while 200 stays 200.
        return new RecipePrimer(normalize(name), normalize(machine), Math.max(1, duration), priority, cancel);
    }

    private static String normalize(String value) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        // A null result from building the ResourceLocation throws, with the original string in the
        // message.
        if (id == null) {
            throw new IllegalArgumentException("Invalid recipe/machine name: " + value);
        }
        // Ids whose checked part equals "minecraft" or "modularmachinery" are returned in the
        // shorter form; any other id is returned in full through toString.
        return id.m_135827_().equals("minecraft") || id.m_135827_().equals("modularmachinery") ? id.m_135815_() : id.toString();
    }
}
