/*
 * Adapts the Blueprint screen to JEI. apply wraps the given screen in a properties view whose
 * getters read the screen each time JEI calls them, so bounds follow resizes and re-layouts. The
 * mouse lookup turns the ingredient slot under the cursor into a clickable ingredient covering
 * that slot's area.
 */
package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.client.screen.ScreenBlueprint;

import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.screens.Screen;

/**
 * Tells JEI where the Blueprint GUI sits on the screen and which ingredient lies under the mouse.
 */
final class BlueprintScreenHandler implements IScreenHandler<ScreenBlueprint> {

    @Override
    public IGuiProperties apply(ScreenBlueprint screen) {
        return new IGuiProperties() {
            @Override
            public Class<? extends Screen> getScreenClass() {
                // Returns the fixed class rather than screen.getClass(), so a subclass instance
                // still reports ScreenBlueprint.
                return ScreenBlueprint.class;
            }

            @Override
            public int getGuiLeft() {
                return screen.getGuiLeft();
            }

            @Override
            public int getGuiTop() {
                return screen.getGuiTop();
            }

            @Override
            public int getGuiXSize() {
                return screen.getGuiWidth();
            }

            @Override
            public int getGuiYSize() {
                return screen.getGuiHeight();
            }

            @Override
            public int getScreenWidth() {
                return screen.f_96543_;
            }

            @Override
            public int getScreenHeight() {
                return screen.f_96544_;
            }
        };
    }

    /** The ingredient slot under the mouse, as a single item, or empty if there is none. */
    @Override
    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
            IClickableIngredientFactory factory, ScreenBlueprint screen, double mouseX, double mouseY) {
        ScreenBlueprint.IngredientSlot slot = screen.ingredientAt(mouseX, mouseY);
        // A null slot means the cursor is over no ingredient, and JEI then treats the position as
        // holding nothing clickable.
        if (slot == null) {
            return Optional.empty();
        }
        // The slot's area becomes the region JEI ties to this ingredient under the mouse.
        return factory.createBuilder(slot.stack().m_255036_(1)).buildWithArea(slot.area());
    }
}
