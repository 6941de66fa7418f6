// Stand-in for JEI's registration objects: hands what a plugin registers to the runtime, which keeps it.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class JeiRegistration implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        ISubtypeRegistration, IGuiHandlerRegistration {
    private final JeiRuntime runtime;
    /**
     * Has no methods in this stub, unlike JEI's vanilla recipe factory, which builds anvil and
     * brewing recipes for plugins to register.
     */
    private final IVanillaRecipeFactory vanillaRecipeFactory = new IVanillaRecipeFactory() {
    };

    public JeiRegistration(JeiRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return runtime;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return runtime;
    }

    @Override
    public IVanillaRecipeFactory getVanillaRecipeFactory() {
        return vanillaRecipeFactory;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... categories) {
        for (IRecipeCategory<?> category : categories) {
            if (runtime.categories.putIfAbsent(category.getRecipeType(), category) != null) {
                throw new IllegalArgumentException("duplicate JEI recipe category " + category.getRecipeType().getUid());
            }
        }
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        runtime.addRecipes(recipeType, recipes);
    }

    @Override
    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> ingredientType, Component... description) {
        addIngredientInfo(List.of(ingredient), ingredientType, description);
    }

    @Override
    public <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> ingredientType, Component... description) {
        ingredients.forEach(i -> runtime.ingredientInfo.computeIfAbsent(i, k -> new ArrayList<>()).addAll(Arrays.asList(description)));
    }

    @Override
    public void addRecipeCatalyst(ItemLike catalyst, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            runtime.catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(new ItemStack(catalyst));
        }
    }

    @Override
    public void useNbtForSubtypes(Item... items) {
        runtime.nbtSubtypes.addAll(Arrays.asList(items));
    }

    @Override
    public <T extends Screen> void addGuiScreenHandler(Class<T> screenClass, IScreenHandler<T> handler) {
        runtime.screenHandlers.put(screenClass, handler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> screenClass, IGhostIngredientHandler<T> handler) {
        runtime.ghostHandlers.put(screenClass, handler);
    }
}
