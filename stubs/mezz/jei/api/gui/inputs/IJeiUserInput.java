// Stand-in for JEI's user input (mezz.jei.api.gui.inputs.IJeiUserInput): a key or mouse button press.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.runtime.IJeiKeyMapping;

public interface IJeiUserInput {
    InputConstants.Key getKey();

    /** True when only asking whether the input would be handled. */
    boolean isSimulate();

    boolean is(IJeiKeyMapping mapping);
}
