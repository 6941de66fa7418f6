// Stand-in for JEI's laid-out recipe: runs a category's setRecipe and createRecipeExtras, keeps the slots, widgets and
// handlers they add, and answers drawing, tooltips, lookups and input in recipe-local coordinates.
package mezz.jei.library;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawablesView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ISlottedRecipeWidget;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiKeyMapping;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * Slots that a slotted widget also lists are drawn and hovered through that widget, so draw and
 * getTooltip pass over them among the plain slots. Clicks, scrolls and key presses reach a
 * listener or handler only when the point lies in its area, while releases and drags go to every
 * listener in turn until one returns true.
 */
public final class RecipeLayout<T> implements IRecipeLayoutBuilder, IRecipeSlotsView, IRecipeExtrasBuilder, IRecipeSlotDrawablesView {
    private final IRecipeCategory<T> category;
    private final T recipe;
    private final List<RecipeSlot> slots = new ArrayList<>();
    private final Map<RecipeIngredientRole, RecipeSlot.Acceptor> invisible = new EnumMap<>(RecipeIngredientRole.class);
    private final List<ISlottedRecipeWidget> widgets = new ArrayList<>();
    private final List<IRecipeSlotDrawable> widgetSlots = new ArrayList<>();
    private final List<IJeiGuiEventListener> listeners = new ArrayList<>();
    private final List<IJeiInputHandler> inputHandlers = new ArrayList<>();

    private RecipeLayout(IRecipeCategory<T> category, T recipe) {
        this.category = category;
        this.recipe = recipe;
    }

    public static <T> RecipeLayout<T> create(IRecipeCategory<T> category, T recipe, IFocusGroup focuses) {
        RecipeLayout<T> layout = new RecipeLayout<>(category, recipe);
        category.setRecipe(layout, recipe, focuses);
        category.createRecipeExtras(layout, recipe, focuses);
        return layout;
    }

    /** Whether a slot, or an invisible ingredient, of the focus's role holds the focused ingredient. */
    public boolean matches(IFocus<?> focus, Set<Item> nbtSubtypes) {
        Object wanted = focus.getTypedValue().getIngredient();
        List<ITypedIngredient<?>> candidates = new ArrayList<>();
        slots.stream().filter(slot -> slot.getRole() == focus.getRole()).forEach(slot -> candidates.addAll(slot.getAllIngredients()));
        if (invisible.containsKey(focus.getRole())) {
            candidates.addAll(invisible.get(focus.getRole()).list);
        }
        return candidates.stream().anyMatch(c -> Ingredients.same(c.getIngredient(), wanted, nbtSubtypes));
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        RecipeSlot slot = new RecipeSlot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role) {
        return invisible.computeIfAbsent(role, r -> new RecipeSlot.Acceptor());
    }

    @Override
    public IRecipeSlotDrawablesView getRecipeSlots() {
        return this;
    }

    @Override
    public List<IRecipeSlotDrawable> getSlots() {
        return List.copyOf(slots);
    }

    @Override
    public void addSlottedWidget(ISlottedRecipeWidget widget, List<IRecipeSlotDrawable> widgetSlots) {
        widgets.add(widget);
        this.widgetSlots.addAll(widgetSlots);
    }

    @Override
    public void addGuiEventListener(IJeiGuiEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addInputHandler(IJeiInputHandler handler) {
        inputHandlers.add(handler);
    }

    /** Draws the category's background work, the slots no widget owns, then the widgets. */
    public void draw(GuiGraphics graphics, double mouseX, double mouseY) {
        category.draw(recipe, this, graphics, mouseX, mouseY);
        for (RecipeSlot slot : slots) {
            if (!widgetSlots.contains(slot)) {
                slot.draw(graphics, slot.isMouseOver(mouseX, mouseY));
            }
        }
        widgets.forEach(widget -> widget.drawWidget(graphics, mouseX, mouseY));
    }

    /** The tooltip at the mouse: the hovered slot's (widgets first), else the category's. */
    public List<Component> getTooltip(double mouseX, double mouseY) {
        List<Component> lines = new ArrayList<>();
        RecipeSlot hovered = widgets.stream().flatMap(w -> w.getSlotUnderMouse(mouseX, mouseY).stream())
                .map(under -> (RecipeSlot) under.slot()).findFirst()
                .orElse(slots.stream().filter(s -> !widgetSlots.contains(s) && s.isMouseOver(mouseX, mouseY)).findFirst().orElse(null));
        if (hovered != null) {
            hovered.tooltip(lines::add);
        } else {
            category.getTooltip(lines::add, recipe, this, mouseX, mouseY);
        }
        return lines;
    }

    private static boolean inside(ScreenRectangle area, double x, double y) {
        return x >= area.left() && y >= area.top() && x < area.left() + area.width() && y < area.top() + area.height();
    }

    public boolean mouseClicked(double x, double y, int button) {
        // inside treats the area as half-open, so with left 10 and width 20 the x values 10
        // through 29.99 hit and 30 misses.
        return listeners.stream().anyMatch(l -> inside(l.getArea(), x, y) && l.mouseClicked(x, y, button));
    }

    public boolean mouseReleased(double x, double y, int button) {
        return listeners.stream().anyMatch(l -> l.mouseReleased(x, y, button));
    }

    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return listeners.stream().anyMatch(l -> l.mouseDragged(x, y, button, dragX, dragY));
    }

    public boolean mouseScrolled(double x, double y, double delta) {
        return listeners.stream().anyMatch(l -> inside(l.getArea(), x, y) && l.mouseScrolled(x, y, delta));
    }

    /** Offers a key press at the mouse to the input handlers; simulate only asks whether one would take it. */
    public boolean keyPressed(double x, double y, InputConstants.Key key, boolean simulate) {
        IJeiUserInput input = new IJeiUserInput() {
            @Override
            public InputConstants.Key getKey() {
                return key;
            }

            @Override
            public boolean isSimulate() {
                return simulate;
            }

            @Override
            public boolean is(IJeiKeyMapping mapping) {
                return mapping.isActiveAndMatches(key);
            }
        };
        return inputHandlers.stream().anyMatch(h -> inside(h.getArea(), x, y) && h.handleInput(x, y, input));
    }
}
