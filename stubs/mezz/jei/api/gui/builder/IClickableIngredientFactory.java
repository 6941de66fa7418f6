// Stand-in for JEI's clickable ingredient factory (mezz.jei.api.gui.builder.IClickableIngredientFactory).
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.renderer.Rect2i;

public interface IClickableIngredientFactory {
    <V> IBuilder<V> createBuilder(V ingredient);

    interface IBuilder<V> {
        Optional<IClickableIngredient<V>> buildWithArea(Rect2i area);
    }
}
