/*
 * Draws the item bus screen over a fixed 176 by 166 panel whose background texture comes from the
 * bus size reported by the menu. After the base setup it adds one button that sends a packet
 * carrying the menu's bus position to open the group input configuration.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuItemBus;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class ScreenItemBus extends AbstractContainerScreen<MenuItemBus> {

    public ScreenItemBus(MenuItemBus menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // Set from the height field, so it lands 94 pixels above the panel bottom: 166 - 94 = 72.
        this.f_97731_ = this.f_97727_ - 94;
    }

    private ResourceLocation getTexture() {
        // The path comes from the menu's size value, so each bus size can point at its own sheet
        // under the modularmachinery namespace; a new ResourceLocation is built on every
        // background draw.
        return new ResourceLocation("modularmachinery", this.f_97732_.getSize().getTexturePath());
    }

    @Override
    protected void m_7856_() {
        // The base setup runs first so the origin fields used below hold current values when the
        // button is placed 152 right and 4 down from the panel corner.
        super.m_7856_();
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.groupinputconfig.button"),
                b -> ModularmachineryNetwork.PktOpenGroupInputConfig.send(this.f_97732_.getBusPos()))
                .m_252987_(this.f_97735_ + 152, this.f_97736_ + 4, 20, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.groupinputconfig.title")))
                .m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(this.getTexture(), this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, 256, 256);
    }
}
