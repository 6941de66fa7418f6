// Stand-in for JEI's recipe GUI mouse listener (mezz.jei.api.gui.inputs.IJeiGuiEventListener); coordinates are
// recipe-local.
package mezz.jei.api.gui.inputs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface IJeiGuiEventListener {
    ScreenRectangle getArea();

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }
}
