// Stand-in for JEI's runtime (mezz.jei.api.runtime.IJeiRuntime), handed to plugins once JEI is ready.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();

    IIngredientManager getIngredientManager();

    IJeiKeyMappings getKeyMappings();

    IBookmarkManager getBookmarkManager();
}
