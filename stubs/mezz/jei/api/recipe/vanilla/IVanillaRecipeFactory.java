// Stand-in for JEI's vanilla recipe factory (mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory); the mod only passes it on.
package mezz.jei.api.recipe.vanilla;

public interface IVanillaRecipeFactory {
}
