// Stand-in for JEI's bookmark list (mezz.jei.api.runtime.IBookmarkManager).
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IBookmarkManager {
    void add(ITypedIngredient<?> ingredient);
}
