package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuFluidHatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * Screen for the fluid hatch - a fluid gauge of the tank plus an amount readout.
 * Fluid fills from the bottom and is drawn with the fluid's still texture (sampled from
 * the block atlas) in the fluid's tint; gas hatches additionally get a plain colored fill.
 * The readout is drawn via {@link ScreenGaugeBase}.
 */
public class ScreenFluidHatch extends ScreenGaugeBase<MenuFluidHatch> {

    private static final int COLOR_FILL       = 0xFF2E6FD4; // blue
    private static final int COLOR_EMPTY_FILL = 0xFF6E6E6E; // gray

    public ScreenFluidHatch(MenuFluidHatch menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    private static final ResourceLocation TEXTURE = new ResourceLocation("modularmachinery", "textures/gui/guibar.png");

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Later draws paint over earlier ones: background, bar, fill, then overlay.
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0f, 0.0f, this.f_97726_, this.f_97727_, 256, 256);

        int x = this.f_97735_ + 15;
        int y = this.f_97736_ + 10;
        int barHeight = 59;
        // Clamped here so an out-of-range fraction cannot draw past the bar.
        float fill = Math.max(0.0f, Math.min(1.0f, fillFraction()));
        // Truncates: 0.5 of 59 gives 29px, and any fraction below 1/59 draws nothing.
        int fillHeight = (int) (barHeight * fill);

        //Gauge bar.
        graphics.m_280163_(TEXTURE, x, y, 176.0f, 0.0f, 20, 61, 256, 256);

        //Inner fill: a plain rect for gas, then the fluid still texture (sprite drawn natively).
        Fluid fluid = this.f_97732_.getFluid();
        // Drawn before the sprite, so a gas with a still texture has this rect covered.
        if (this.f_97732_.isGas() && fillHeight > 0) {
            // The fill grows upward from the inner bottom at y + 60, inside a 1px border.
            graphics.m_280509_(x + 1, y + 1 + barHeight - fillHeight, x + 19, y + 1 + barHeight, 0xFFB7D7E8);
        }
        // An empty fluid draws no sprite, and neither does a null still texture.
        if (fillHeight > 0 && fluid != Fluids.f_76191_) {
            int tint = IClientFluidTypeExtensions.of(fluid).getTintColor();
            ResourceLocation still = IClientFluidTypeExtensions.of(fluid).getStillTexture();
            if (still != null) {
                TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(still);
                // Tint alpha is dropped: 0xFF8000FF gives red about 0.5, green 0 and blue 1.
                graphics.m_280565_(x + 1, y + 1 + barHeight - fillHeight, 0, 18, fillHeight, sprite,
                        ((tint >> 16) & 0xFF) / 255.0f,
                        ((tint >> 8) & 0xFF) / 255.0f,
                        (tint & 0xFF) / 255.0f,
                        1.0f);
            }
        }

        //Overlay drawn on top of the fill.
        graphics.m_280163_(TEXTURE, x + 1, y + 1, 177.0f, 1.0f, 7, 59, 256, 256);
    }

    @Override
    protected float fillFraction() {
        return this.f_97732_.getFillFraction();
    }

    @Override
    protected int[] panelSize() {
        // Called from the base constructor, so this must not read instance fields.
        return new int[]{176, 166};
    }

    @Override
    protected int gaugeColor() {
        return this.f_97732_.getFluid() == Fluids.f_76191_ ? COLOR_EMPTY_FILL : COLOR_FILL;
    }

    @Override
    protected Component readout() {
        // Gas is tested first, so a gas hatch uses the gas key even when it holds nothing.
        if (this.f_97732_.isGas()) {
            return Component.m_237110_("gui.modularmachinery.hatch.gas",
                    this.f_97732_.getAmount(), this.f_97732_.getCapacity());
        }
        if (this.f_97732_.getFluid() == Fluids.f_76191_) {
            return Component.m_237110_("gui.modularmachinery.hatch.fluid.empty",
                    this.f_97732_.getAmount(), this.f_97732_.getCapacity());
        }
        return Component.m_237110_("gui.modularmachinery.hatch.fluid",
                this.f_97732_.getAmount(), this.f_97732_.getCapacity(),
                Component.m_237115_(this.f_97732_.getFluid().getFluidType().getDescriptionId()));
    }
}
