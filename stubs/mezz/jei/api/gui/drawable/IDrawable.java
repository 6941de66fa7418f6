// Stand-in for JEI's drawable (mezz.jei.api.gui.drawable.IDrawable); the mod only hands it to JEI as a category icon.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
