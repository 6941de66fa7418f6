package garsavel.modularmachinery.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Base screen for single-gauge blocks - a panel with a title, one vertical fill gauge
 * and a readout line. Subclasses provide the data sources (fill fraction, colors,
 * readout) and the gauge drawing; the title and readout text are drawn here.
 */
public abstract class ScreenGaugeBase<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    protected static final int COLOR_TEXT   = 0xFF404040;

    /** Panel size in pixels (width, height). The inventory label sits 94px above the panel bottom. */
    protected abstract int[] panelSize();

    protected ScreenGaugeBase(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // This runs in the base constructor before subclass fields are set, so overrides must not
        // depend on them.
        int[] s = panelSize();
        this.f_97726_ = s[0];
        this.f_97727_ = s[1];
        // For a 166px-high panel this puts the label at 72.
        this.f_97731_ = s[1] - 94;
        // This is the title's y position, which is read back when the title is drawn.
        this.f_97729_ = 6;
    }

    /** Fill fraction of the gauge in [0,1]. */
    protected abstract float fillFraction();
    /** ARGB fill color of the gauge. */
    protected abstract int gaugeColor();
    /** The readout line shown next to the gauge. */
    protected abstract Component readout();

    /** Draw the panel background and the gauge; called each frame. */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title text in the shared dark-gray color.
        graphics.m_280614_(this.f_96547_, this.f_96539_, 40, this.f_97729_, COLOR_TEXT, false);
        // Readout in the shared dark-gray color, centered between x = 44 and 10px before the panel's right edge.
        Component readout = readout();
        // A 176px panel leaves a 122px span, so 40px of text starts at 44 + 41 = 85. Text wider
        // than the span starts left of 44.
        int readoutX = 44 + ((panelSize()[0] - 10 - 44) - this.f_96547_.m_92852_(readout)) / 2;
        graphics.m_280614_(this.f_96547_, readout, readoutX, 44, COLOR_TEXT, false);
    }
}
