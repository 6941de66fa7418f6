// Stand-in for JEI's recipe GUI input handler (mezz.jei.api.gui.inputs.IJeiInputHandler).
package mezz.jei.api.gui.inputs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface IJeiInputHandler {
    ScreenRectangle getArea();

    boolean handleInput(double mouseX, double mouseY, IJeiUserInput input);
}
