/*
 * Draws one item slot for the blueprint material list. Stacks below 1000 use the normal count
 * overlay, and larger ones get a compact, scaled-down count label. The label truncates by integer
 * division into K, M or G units, and shows the exact number while Shift is held.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public final class BlueprintMaterialRenderer {

    private BlueprintMaterialRenderer() {
    }

    public static void draw(final GuiGraphics graphics, final ItemStack stack, final int x, final int y) {
        if (stack.m_41619_()) return;

        final Font font = Minecraft.m_91087_().f_91062_;

        graphics.m_280480_(stack, x, y);

        if (stack.m_41613_() < 1000) {
            graphics.m_280370_(font, stack, x, y);
            return;
        }

        // Decorations are drawn with an empty count string so the default count stays hidden and
        // the custom label below replaces it.
        graphics.m_280302_(font, stack, x, y, "");

        final int count = stack.m_41613_();
        // For example, 1,500 becomes "1K", 2,750,000 becomes "2M", and 999,999 becomes "999K".
        final String text = Screen.m_96638_()
                ? Integer.toString(count)
                : count < 1000000 ? count / 1000 + "K"
                : count < 1000000000 ? count / 1000000 + "M"
                : count / 1000000000 + "G";
        // Scale is capped at 0.5 and shrinks further so the label spans at most 17 pixels on
        // screen. For example, text 40 pixels wide scales to 0.425.
        final float scale = Math.min(0.5f, 17f / font.m_92895_(text));

        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The origin moves to the slot's lower-right corner at depth 200 so the label draws above
        // the item. Drawing at x = -width then right-aligns the text to x + 16.
        pose.m_252880_(x + 16, y + 12, 200);
        pose.m_85841_(scale, scale, 1f);
        graphics.m_280056_(font, text, -font.m_92895_(text), 0, 0xFFFFFF, true);
        pose.m_85849_();
    }
}
