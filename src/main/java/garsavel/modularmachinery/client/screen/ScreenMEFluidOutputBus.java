/*
 * Shows an output bus screen with a 176-wide textured panel, a 44-pixel bordered side strip, and
 * nine bottom-aligned bars for the fluid the menu reports per index. Bars sit at x = left + 8 + 18
 * * index, from top + 26 down to top + 93, and the tooltip hit test repeats that geometry, so the
 * two must stay in step. The render override calls the tooltip method after the base render.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;

/**
 * Client screen for {@link MenuMEFluidOutputBus}: nine per-slot fluid bars, labels and tooltips.
 */
public class ScreenMEFluidOutputBus extends AbstractContainerScreen<MenuMEFluidOutputBus> {

    private static final int SCREEN_WIDTH = 220;
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/mefluidoutputbus.png");

    public ScreenMEFluidOutputBus(MenuMEFluidOutputBus menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = SCREEN_WIDTH;
        this.f_97727_ = 204;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, 176, this.f_97727_, 256, 256);
        // The strip covers columns left + 176 to left + 220; the second fill is inset one pixel so
        // the dark first fill shows as a border.
        int x0 = this.f_97735_ + 176, y0 = this.f_97736_, x1 = this.f_97735_ + this.f_97726_, y1 = this.f_97736_ + this.f_97727_;
        graphics.m_280509_(x0, y0, x1, y1, 0xFF3A3A3A);
        graphics.m_280509_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        // Fluids are drawn inline in the background pass, skipping empty stacks and fluids without
        // a still texture.
        for (int idx = 0; idx < MenuMEFluidOutputBus.TANKS; idx++) {
            FluidStack fs = this.f_97732_.fluidFor(idx);
            if (fs.isEmpty()) continue;
            IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fs.getFluid());
            ResourceLocation still = ext.getStillTexture();
            if (still == null) continue;
            int tint = ext.getTintColor();
            // Scaled to 68 pixels and clamped to 1..68: 300 of 1000 gives round(20.4) = 20, a
            // trace amount still gives 1, and a zero capacity's infinite quotient clamps to 68.
            int fill = Math.max(1, Math.min(68,
                    Math.round(68.0F * fs.getAmount() / this.f_97732_.capacityForDisplay())));
            int x = this.f_97735_ + 8 + idx * 18;
            // The 68 - fill offset bottom-aligns the bar, so a fill of 20 starts at top + 74 and
            // ends at top + 93.
            int y = this.f_97736_ + 26 + (68 - fill);
            TextureAtlasSprite sprite = atlas.apply(still);
            // Red, green and blue bytes of the tint are each scaled to 0..1 with alpha fixed at 1,
            // so the alpha byte of the tint is ignored.
            graphics.m_280565_(x, y, 0, 16, fill, sprite,
                    ((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1.0f);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidoutputbus.title"), 8, 8, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidoutputbus.inventory"),
                8, 100, 0x404040, false);
        // Reuses the input bus translation key for the side-strip label, at the same position as
        // on the input bus screen.
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.upgrades"), 179, 3, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Running the tooltip method after the full base render draws tooltips above everything
        // else on the screen.
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The hit rectangles match the drawn bars, 16 by 68 with exclusive upper bounds; index 0
        // spans x from left + 8 to left + 23.
        for (int idx = 0; idx < MenuMEFluidOutputBus.TANKS; idx++) {
            int o = this.f_97735_ + 8 + idx * 18;
            int oy = this.f_97736_ + 26;
            if (mouseX >= o && mouseX < o + 16
                    && mouseY >= oy && mouseY < oy + 68) {
                FluidStack fs = this.f_97732_.fluidFor(idx);
                // Only a non-empty fluid shows the amount-and-name tooltip and returns; an empty
                // bar or no hit falls through to the base tooltip.
                if (!fs.isEmpty()) {
                    graphics.m_280557_(f_96547_,
                            Component.m_237110_("gui.mefluidoutputbus.fluid.tooltip", fs.getAmount(),
                                    Component.m_237115_(fs.getFluid().getFluidType().getDescriptionId())),
                            mouseX, mouseY);
                    return;
                }
            }
        }
        super.m_280072_(graphics, mouseX, mouseY);
    }
}
