/*
 * Shows an input bus screen with three layers: a 176-wide textured panel plus a 44-pixel side
 * strip, fluid swatches for the menu's config slots, and nine bottom-aligned bars for stored
 * fluids. The bar geometry (x = left + 8 + 18 * index, top 53, 16 wide, 68 tall) is written out
 * both in the bar renderer and in the tooltip hit test, so both must change together. Labels are
 * drawn separately, and the render override calls the tooltip method after the base pass.
 * Config-slot tooltips take priority over bar tooltips.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;

/**
 * Client screen for {@link MenuMEFluidInputBus}: renders the panel background, the upgrades
 * panel, the nine stored-fluid bars, configured-fluid swatches, labels and tooltips.
 */
public class ScreenMEFluidInputBus extends AbstractContainerScreen<MenuMEFluidInputBus> {

    /**
     * Total width: the 176-pixel textured area plus a 44-pixel side strip drawn with plain fills.
     */
    private static final int SCREEN_WIDTH = 220;
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/mefluidinputbus.png");

    /** Configured-fluid swatch drawn in each config slot. */
    private static final int CONFIG_SLOT_SIZE = 16;

    public ScreenMEFluidInputBus(MenuMEFluidInputBus menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = SCREEN_WIDTH;
        this.f_97727_ = 231;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, 176, this.f_97727_, 256, 256);
        // The strip spans the columns the texture does not cover, from left + 176 to left + 220,
        // over the full panel height.
        int x0 = this.f_97735_ + 176, y0 = this.f_97736_, x1 = this.f_97735_ + this.f_97726_, y1 = this.f_97736_ + this.f_97727_;
        graphics.m_280509_(x0, y0, x1, y1, 0xFF3A3A3A);
        // Filling a second rectangle inset by one pixel over the dark one leaves a one-pixel dark
        // border around a light interior.
        graphics.m_280509_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
        // Config swatches go down before stored bars; both are drawn in the background pass, so
        // slot contents and labels render over them.
        renderConfiguredFluids(graphics);
        renderStoredFluids(graphics);
    }

    private void renderConfiguredFluids(GuiGraphics graphics) {
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        // Only ConfigSlot entries among the menu's slots are drawn; empty fluids and fluids
        // without a still texture are skipped instead of drawing a blank sprite.
        for (Slot s : this.f_97732_.f_38839_) {
            if (!(s instanceof MenuMEFluidInputBus.ConfigSlot cs)) continue;
            FluidStack fs = cs.getFluid();
            if (fs.isEmpty()) continue;
            ResourceLocation still = IClientFluidTypeExtensions.of(fs.getFluid()).getStillTexture();
            if (still == null) continue;
            int tint = IClientFluidTypeExtensions.of(fs.getFluid()).getTintColor();
            TextureAtlasSprite sprite = atlas.apply(still);
            int x = this.f_97735_ + cs.f_40220_, y = this.f_97736_ + cs.f_40221_;
            // The tint is split into its red, green and blue bytes, each scaled to 0..1, and alpha
            // is fixed at 1; for example 0xFF804020 gives 0.502, 0.251, 0.125.
            graphics.m_280565_(x, y, 0, CONFIG_SLOT_SIZE, CONFIG_SLOT_SIZE, sprite,
                    ((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1.0f);
        }
    }

    private void renderStoredFluids(GuiGraphics graphics) {
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        for (int idx = 0; idx < MenuMEFluidInputBus.TANKS; idx++) {
            FluidStack fs = this.f_97732_.storedFluidFor(idx);
            if (fs.isEmpty()) continue;
            ResourceLocation still = IClientFluidTypeExtensions.of(fs.getFluid()).getStillTexture();
            if (still == null) continue;
            int tint = IClientFluidTypeExtensions.of(fs.getFluid()).getTintColor();
            // The amount is scaled to 68 pixels and clamped to 1..68, so a tiny amount still shows
            // one pixel and an overfull tank never overflows the bar. Example: 250 of 1000 gives
            // round(17.0) = 17. A zero capacity makes the float division infinite, which clamps to
            // 68.
            int fill = Math.max(1, Math.min(68,
                    Math.round(68.0F * fs.getAmount() / this.f_97732_.capacityForDisplay())));
            int x = this.f_97735_ + 8 + idx * 18;
            // Bars are bottom-aligned: the 68 - fill gap pushes the sprite down, so a fill of 17
            // starts at top + 53 + 51 and ends at top + 121.
            int y = this.f_97736_ + 53 + (68 - fill);
            TextureAtlasSprite sprite = atlas.apply(still);
            graphics.m_280565_(x, y, 0, 16, fill, sprite,
                    ((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f, 1.0f);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.title"), 8, 6, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.config"), 8, 24, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.stored"), 8, 125, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.inventory"),
                8, this.f_97727_ - 96 + 3, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.mefluidinputbus.upgrades"), 179, 3, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Calling the tooltip method after the full base render puts tooltips above everything
        // else on screen.
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        Slot hovered = this.getSlotUnderMouse();
        // A hovered config slot always ends the method: it shows the amount and fluid name, or an
        // empty-slot message, so the bar test and the base tooltip never run for it.
        if (hovered instanceof MenuMEFluidInputBus.ConfigSlot cs) {
            FluidStack fs = cs.getFluid();
            if (!fs.isEmpty()) {
                graphics.m_280557_(f_96547_,
                        Component.m_237110_("gui.mefluidinputbus.config.tooltip", fs.getAmount(),
                                Component.m_237115_(fs.getFluid().getFluidType().getDescriptionId())),
                        mouseX, mouseY);
                return;
            }
            graphics.m_280557_(f_96547_, Component.m_237115_("gui.mefluidinputbus.config.empty"), mouseX, mouseY);
            return;
        }
        // Storage-bar tooltip: hit-test against the nine bars.
        for (int idx = 0; idx < MenuMEFluidInputBus.TANKS; idx++) {
            int o = this.f_97735_ + 8 + idx * 18;
            int oy = this.f_97736_ + 53;
            if (mouseX >= o && mouseX < o + 16
                    && mouseY >= oy && mouseY < oy + 68) {
                FluidStack fs = this.f_97732_.storedFluidFor(idx);
                // Hovering an empty bar shows nothing here and falls through to the base tooltip,
                // the same as hovering outside every bar.
                if (!fs.isEmpty()) {
                    graphics.m_280557_(f_96547_,
                            Component.m_237110_("gui.mefluidinputbus.stored.tooltip", fs.getAmount(),
                                    Component.m_237115_(fs.getFluid().getFluidType().getDescriptionId())),
                            mouseX, mouseY);
                    return;
                }
            }
        }
        super.m_280072_(graphics, mouseX, mouseY);
    }
}
