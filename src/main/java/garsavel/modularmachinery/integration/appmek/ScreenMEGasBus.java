/*
 * Draws the client screen for the ME gas bus menu. The panel has a textured 176-pixel-wide
 * background plus a flat gray strip, a 68-pixel-high tank per gas slot and, on input buses, a
 * 16-pixel row of configured gas types above the tanks. Each frame draws the background and tanks,
 * then the base container rendering and item tooltips, then a gas tooltip for whichever tank or
 * label cell is under the cursor. register binds this constructor to the gas bus menu type.
 */
package garsavel.modularmachinery.integration.appmek;

import java.util.List;
import java.util.Optional;

import mekanism.api.chemical.gas.GasStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

public final class ScreenMEGasBus extends AbstractContainerScreen<MenuMEGasBus> {

    /**
     * The panel is 210 wide and takes its height from the menu. The inventory label sits 94 pixels
     * above the bottom, the same offset renderLabels uses.
     */
    public ScreenMEGasBus(MenuMEGasBus menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 210;
        this.f_97727_ = menu.panelHeight();
        this.f_97731_ = this.f_97727_ - 94;
    }

    public static void register() {
        MenuScreens.m_96206_(GasBusRegistration.MENU.get(),
                (MenuScreens.ScreenConstructor<MenuMEGasBus, ScreenMEGasBus>)
                        (menu, inventory, title) -> new ScreenMEGasBus(menu, inventory, title));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // Hit test per slot: column x runs from 8 + 18*slot to 15 more, so slot 2 covers 44–59.
        // The label band (y 35–50) counts only on input buses; the tank band spans 68 pixels from
        // tankY.
        for (int slot = 0; slot < MEGasBus.SLOTS; slot++) {
            int sx = this.f_97735_ + 8 + 18 * slot;
            boolean labels = this.f_97732_.isInput() && mouseY >= this.f_97736_ + 35 && mouseY < this.f_97736_ + 51;
            boolean tanks = mouseY >= this.f_97736_ + this.f_97732_.tankY()
                    && mouseY < this.f_97736_ + this.f_97732_.tankY() + 68;
            if (mouseX < sx || mouseX >= sx + 16 || (!labels && !tanks)) {
                continue;
            }
            // The boolean selects the configured label gas or the stored gas. A label tooltip
            // shows capacity over capacity, since a label carries a type and no stored amount.
            GasStack stack = this.f_97732_.gas(slot, labels);
            if (!stack.isEmpty()) {
                graphics.m_280677_(this.f_96547_, List.of(stack.getTextComponent(),
                        Component.m_237113_((labels ? this.f_97732_.capacity(slot) : stack.getAmount()) + " / "
                                + this.f_97732_.capacity(slot) + " mB")), Optional.empty(), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        ResourceLocation texture = new ResourceLocation("modularmachinery", "textures/gui/"
                + (this.f_97732_.isInput() ? "mefluidinputbus.png" : "mefluidoutputbus.png"));
        graphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0f, 0f, 176, this.f_97727_, 256, 256);
        // Fills the area between the 176-wide texture and the 210-wide panel edge with flat gray.
        graphics.m_280509_(this.f_97735_ + 176, this.f_97736_, this.f_97735_ + this.f_97726_,
                this.f_97736_ + this.f_97727_, 0xFFC6C6C6);

        for (int slot = 0; slot < MEGasBus.SLOTS; slot++) {
            int x = this.f_97735_ + 8 + slot * 18;
            if (this.f_97732_.isInput()) {
                drawGas(graphics, this.f_97732_.gas(slot, true), x, this.f_97736_ + 35, 16);
            }
            GasStack gas = this.f_97732_.gas(slot, false);
            // Fill height is the stored fraction times 68, raised to at least 1 pixel when
            // non-empty and capped at 68. Max(1, capacity) prevents division by zero. For example,
            // 250 of 1000 gives 17 pixels, drawn upward from the tank bottom.
            int amount = (int) Math.min(68D, gas.isEmpty() ? 0D : Math.max(1D,
                    (double) gas.getAmount() / Math.max(1L, this.f_97732_.capacity(slot)) * 68D));
            drawGas(graphics, gas, x, this.f_97736_ + this.f_97732_.tankY() + 68 - amount, amount);
        }

        // Slots at index 45 and above get a drawn gray frame with a dark inner square.
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.f_40219_ >= 45) {
                graphics.m_280509_(this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1,
                        this.f_97735_ + slot.f_40220_ + 17, this.f_97736_ + slot.f_40221_ + 17, 0xFF888888);
                graphics.m_280509_(this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_,
                        this.f_97735_ + slot.f_40220_ + 16, this.f_97736_ + slot.f_40221_ + 16, 0xFF444444);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is trimmed to 162 pixels so it fits the panel.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.f_96539_.getString(), 162), 8, 6, 0x404040, false);
        // The status line sits at y 20 on input buses and y 98 on output buses.
        graphics.m_280614_(this.f_96547_, Component.m_237115_(this.f_97732_.online()
                        ? "gui.modularmachinery.gas_bus.online"
                        : "gui.modularmachinery.gas_bus.offline"),
                8, this.f_97732_.isInput() ? 20 : 98, 0x404040, false);
        if (this.f_97732_.isInput()) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("gui.modularmachinery.gas_bus.configure"), 8, 126, 0x404040, false);
        }
        graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97727_ - 94, 0x404040, false);
    }

    /**
     * Tints the gas sprite with the RGB bytes of the gas tint and tiles it downward in 16-pixel
     * steps, clipping the last tile to the remaining height. The colour is reset afterward so
     * later draws are not tinted.
     */
    private void drawGas(GuiGraphics graphics, GasStack gas, int x, int y, int height) {
        if (gas.isEmpty() || height <= 0) {
            return;
        }
        TextureAtlasSprite sprite = this.f_96541_
                .m_91258_(InventoryMenu.f_39692_)
                .apply(gas.getType().getIcon());
        int tint = gas.getType().getTint();
        graphics.m_280246_(((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, (tint & 255) / 255f, 1f);
        for (int by = 0; by < height; by += 16) {
            graphics.m_280159_(x, y + by, 0, 16, Math.min(16, height - by), sprite);
        }
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }
}
