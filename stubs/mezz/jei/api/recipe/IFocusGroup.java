// Stand-in for JEI's focus group (mezz.jei.api.recipe.IFocusGroup); the mod only receives it.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
