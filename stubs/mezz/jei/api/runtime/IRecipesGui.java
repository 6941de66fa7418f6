// Stand-in for JEI's recipes screen (mezz.jei.api.runtime.IRecipesGui).
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);

    void show(List<IFocus<?>> focuses);
}
