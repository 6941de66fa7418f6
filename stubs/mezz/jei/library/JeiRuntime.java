// Stand-in for JEI's runtime: keeps what plugins register (categories, recipes, catalysts, subtypes, GUI handlers,
// ingredient info), hides and shows recipes, looks recipes up for foci, and holds the bookmarks.
package mezz.jei.library;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IBookmarkManager;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiKeyMapping;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class JeiRuntime implements IJeiRuntime, IJeiHelpers, IGuiHelper, IFocusFactory, IIngredientManager,
        IRecipeManager, IRecipesGui, IBookmarkManager, IJeiKeyMappings, IClickableIngredientFactory {
    final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    final Map<RecipeType<?>, Set<Object>> hidden = new LinkedHashMap<>();
    final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    final Set<Item> nbtSubtypes = new HashSet<>();
    final Map<Class<?>, IScreenHandler<?>> screenHandlers = new LinkedHashMap<>();
    final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    final Map<Object, List<Component>> ingredientInfo = new LinkedHashMap<>();
    private final List<ITypedIngredient<?>> bookmarks = new ArrayList<>();
    private List<IFocus<?>> shownFoci = List.of();
    private List<RecipeLayout<?>> shown = List.of();
    /** Show recipes (R), show uses (U) and bookmark (A), as GLFW key codes. */
    private final IJeiKeyMapping showRecipe = key -> key.equals(InputConstants.m_84827_(82, 0));
    /**
     * Like showRecipe, showUses and bookmark each match one fixed key in this stub, unlike JEI,
     * whose key mappings the player can rebind in the controls screen.
     */
    private final IJeiKeyMapping showUses = key -> key.equals(InputConstants.m_84827_(85, 0));
    private final IJeiKeyMapping bookmark = key -> key.equals(InputConstants.m_84827_(65, 0));

    public record ItemDrawable(ItemStack stack) implements IDrawable {
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IJeiKeyMappings getKeyMappings() {
        return this;
    }

    @Override
    public IBookmarkManager getBookmarkManager() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        // Only wraps the stack, and nothing here draws it, unlike JEI, whose drawable renders the
        // item.
        return new ItemDrawable(stack);
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new Ingredients.Focus<>(role, new Ingredients.Typed<>(type, ingredient));
    }

    @Override
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> type, V ingredient) {
        // Only null and the class are checked, so an empty ItemStack is still wrapped, unlike JEI,
        // which gives empty for an invalid ingredient such as an empty stack.
        return ingredient == null || !type.getIngredientClass().isInstance(ingredient)
                ? Optional.empty() : Optional.of(new Ingredients.Typed<>(type, ingredient));
    }

    @Override
    public <V> IBuilder<V> createBuilder(V ingredient) {
        ITypedIngredient<V> typed = Ingredients.typed(ingredient);
        return area -> typed == null ? Optional.empty() : Optional.of(new Ingredients.Clickable<>(typed, area));
    }

    /** A recipe is kept once per type: adding an instance already held (hidden or not) changes nothing. */
    @Override
    public synchronized <T> void addRecipes(RecipeType<T> type, List<T> added) {
        List<Object> held = recipes.computeIfAbsent(type, t -> new ArrayList<>());
        Set<Object> present = Collections.newSetFromMap(new IdentityHashMap<>());
        present.addAll(held);
        for (T recipe : added) if (present.add(recipe)) held.add(recipe);
    }

    @Override
    public synchronized <T> void hideRecipes(RecipeType<T> type, Collection<T> toHide) {
        hidden.computeIfAbsent(type, t -> Collections.newSetFromMap(new IdentityHashMap<>())).addAll(toHide);
    }

    @Override
    public synchronized <T> void unhideRecipes(RecipeType<T> type, Collection<T> toShow) {
        hidden.getOrDefault(type, Set.of()).removeAll(toShow);
    }

    /** The registered categories, in registration order. */
    public synchronized List<IRecipeCategory<?>> getCategories() {
        return List.copyOf(categories.values());
    }

    /** The recipes of that type that are not hidden, in the order they were added. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getRecipes(RecipeType<T> type) {
        Set<Object> hide = hidden.getOrDefault(type, Set.of());
        return (List<T>) recipes.getOrDefault(type, List.of()).stream().filter(r -> !hide.contains(r)).toList();
    }

    public synchronized List<ItemStack> getCatalysts(RecipeType<?> type) {
        return List.copyOf(catalysts.getOrDefault(type, List.of()));
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        show(List.of(focus));
    }

    /**
     * Lays out every visible recipe that holds one of the foci in its role; a catalyst focus on a type's catalyst
     * brings all recipes of that type.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void show(List<IFocus<?>> foci) {
        IFocusGroup group = new IFocusGroup() {
        };
        List<RecipeLayout<?>> found = new ArrayList<>();
        for (Map.Entry<RecipeType<?>, IRecipeCategory<?>> entry : new LinkedHashMap<>(categories).entrySet()) {
            boolean catalyst = foci.stream().anyMatch(f -> f.getRole() == RecipeIngredientRole.CATALYST && getCatalysts(entry.getKey())
                    .stream().anyMatch(c -> Ingredients.same(c, f.getTypedValue().getIngredient(), nbtSubtypes)));
            for (Object recipe : getRecipes((RecipeType) entry.getKey())) {
                RecipeLayout<?> layout = RecipeLayout.create((IRecipeCategory) entry.getValue(), recipe, group);
                if (catalyst || foci.stream().anyMatch(f -> layout.matches(f, nbtSubtypes))) {
                    found.add(layout);
                }
            }
        }
        // The results are only stored in shownFoci and shown, and no screen opens, unlike JEI,
        // whose show opens its recipes screen.
        synchronized (this) {
            shownFoci = List.copyOf(foci);
            shown = List.copyOf(found);
        }
    }


    @Override
    public synchronized void add(ITypedIngredient<?> ingredient) {
        if (bookmarks.stream().noneMatch(b -> Ingredients.same(b.getIngredient(), ingredient.getIngredient(), nbtSubtypes))) {
            bookmarks.add(ingredient);
        }
    }

    @Override
    public IJeiKeyMapping getShowRecipe() {
        return showRecipe;
    }

    @Override
    public IJeiKeyMapping getShowUses() {
        return showUses;
    }

    @Override
    public IJeiKeyMapping getBookmark() {
        return bookmark;
    }

    /** The ingredient a registered screen handler reports under the mouse. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(Screen screen, double mouseX, double mouseY) {
        IScreenHandler handler = screenHandlers.get(screen.getClass());
        return handler == null ? Optional.empty() : handler.getClickableIngredientUnderMouse(this, screen, mouseX, mouseY);
    }

    /** Drops an ingredient dragged out of JEI on a screen: the first ghost target under the mouse accepts it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <I> boolean dropGhostIngredient(Screen screen, ITypedIngredient<I> ingredient, double mouseX, double mouseY) {
        IGhostIngredientHandler handler = ghostHandlers.get(screen.getClass());
        if (handler == null) {
            return false;
        }
        List<IGhostIngredientHandler.Target<I>> targets = handler.getTargetsTyped(screen, ingredient, true);
        Optional<IGhostIngredientHandler.Target<I>> target = targets.stream()
                .filter(t -> Ingredients.contains(t.getArea(), mouseX, mouseY)).findFirst();
        target.ifPresent(t -> t.accept(ingredient.getIngredient()));
        handler.onComplete();
        return target.isPresent();
    }
}
