/*
 * Turns a raw string into a literal chat component, translating it first when a matching language
 * key exists and otherwise keeping the text unchanged.
 */
package garsavel.modularmachinery.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class RecipeTooltipText {

    private RecipeTooltipText() {
    }

    public static Component resolve(final String raw) {
        return Component.m_237113_(I18n.m_118936_(raw) ? I18n.m_118938_(raw) : raw);
    }
}
