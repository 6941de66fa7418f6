// Stand-in for JEI's key mappings (mezz.jei.api.runtime.IJeiKeyMappings).
package mezz.jei.api.runtime;

public interface IJeiKeyMappings {
    IJeiKeyMapping getShowRecipe();

    IJeiKeyMapping getShowUses();

    IJeiKeyMapping getBookmark();
}
