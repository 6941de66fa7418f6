/*
 * Draws the energy hatch panel in three layers: the background texture, a vertical gauge whose
 * fill height comes from the menu's fill fraction, and an overlay. The fill is red for an input
 * hatch and green for an output hatch. Stored and capacity are converted from FE into the
 * configured unit before they go into the translated readout.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.client.util.EnergyDisplayUtil;
import garsavel.modularmachinery.common.menu.MenuEnergyHatch;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the energy hatch - an energy gauge of the buffer plus a stored/capacity readout in
 * the configured display unit. The readout is drawn via {@link ScreenGaugeBase}.
 */
public class ScreenEnergyHatch extends ScreenGaugeBase<MenuEnergyHatch> {

    private static final int COLOR_INPUT_FILL  = 0xFFD43A2E; // red
    private static final int COLOR_OUTPUT_FILL = 0xFF2ED45A; // green

    private static final ResourceLocation TEXTURE = new ResourceLocation("modularmachinery", "textures/gui/guibar.png");

    public ScreenEnergyHatch(MenuEnergyHatch menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0f, 0.0f, this.f_97726_, this.f_97727_, 256, 256);

        int x = this.f_97735_ + 15;
        int y = this.f_97736_ + 10;
        int barHeight = 59;
        // Clamping to 0..1 keeps fillHeight between 0 and 59, even if the menu reports a negative
        // fraction or one above capacity.
        float fill = Math.max(0.0f, Math.min(1.0f, fillFraction()));
        // The cast truncates, so a fill of 0.5 gives (int)(59 * 0.5) = 29 pixels.
        int fillHeight = (int) (barHeight * fill);

        //Gauge bar, the fill growing upward from the inner bottom, then the overlay.
        graphics.m_280163_(TEXTURE, x, y, 176.0f, 0.0f, 20, 61, 256, 256);
        if (fillHeight > 0) {
            // With 29 pixels, the rectangle spans y + 31 to y + 60 and x + 1 to x + 19, so it
            // grows up from the bottom inside the one-pixel frame.
            graphics.m_280509_(x + 1, y + 1 + barHeight - fillHeight, x + 19, y + 1 + barHeight, gaugeColor());
        }
        // The overlay is drawn after the fill so it stays on top; drawn earlier, the fill would
        // cover it.
        graphics.m_280163_(TEXTURE, x + 1, y + 1, 177.0f, 1.0f, 7, 59, 256, 256);
    }

    @Override
    protected float fillFraction() {
        return this.f_97732_.getFillFraction();
    }

    @Override
    protected int[] panelSize() {
        return new int[]{MenuEnergyHatch.PANEL_WIDTH, MenuEnergyHatch.PANEL_HEIGHT};
    }

    @Override
    protected int gaugeColor() {
        return this.f_97732_.isInput() ? COLOR_INPUT_FILL : COLOR_OUTPUT_FILL;
    }

    @Override
    protected Component readout() {
        EnergyDisplayUtil.EnergyType unit = EnergyDisplayUtil.type();
        // Stored and capacity use the same unit, and the unit label is passed as a translatable
        // component rather than raw text.
        return Component.m_237110_("gui.modularmachinery.hatch.energy",
                unit.formatEnergyForDisplay(this.f_97732_.getStored()),
                unit.formatEnergyForDisplay(this.f_97732_.getCapacity()),
                Component.m_237115_(unit.getUnlocalizedFormat()));
    }
}
