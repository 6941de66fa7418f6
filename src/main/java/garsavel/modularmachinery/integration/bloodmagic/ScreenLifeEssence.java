/*
 * Client screen for MenuLifeEssence: a 176×166 panel built from two slices of the vanilla chest
 * texture, a drawn orb slot, and text for binding, stored LP and capacity read from the menu's
 * synced values. register links it to the menu type, and render adds a hint tooltip over the orb
 * slot while it is empty.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class ScreenLifeEssence extends AbstractContainerScreen<MenuLifeEssence> {
    public ScreenLifeEssence(MenuLifeEssence menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    public static void register() {
        MenuScreens.m_96206_(BloodMagicRegistration.MENU.get(),
                (menu, inv, title) -> new ScreenLifeEssence(menu, inv, title));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, delta);
        this.m_280072_(graphics, mouseX, mouseY);
        // The hover box matches the 18-pixel frame drawn around slot 0 at 26,35, and the hint
        // appears only when that slot holds nothing.
        if (mouseX >= this.f_97735_ + 25 && mouseX < this.f_97735_ + 43
                && mouseY >= this.f_97736_ + 34 && mouseY < this.f_97736_ + 52
                && !this.f_97732_.m_38853_(0).m_6657_()) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.modularmachinery.lifeessence.orb"),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float delta, int mouseX, int mouseY) {
        ResourceLocation background = new ResourceLocation("minecraft", "textures/gui/container/generic_54.png");
        // The top 71 rows of the chest texture and its bottom 95 rows starting at v=126 join into
        // a 166-pixel panel. The grey fill then hides the chest slot grid.
        g.m_280218_(background, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, 71);
        g.m_280509_(this.f_97735_ + 7, this.f_97736_ + 15, this.f_97735_ + 169, this.f_97736_ + 71, 0xFFC6C6C6);
        g.m_280218_(background, this.f_97735_, this.f_97736_ + 71, 0, 126, this.f_97726_, 95);
        // A dark 18-pixel frame with a lighter 16-pixel inside forms the orb slot.
        g.m_280509_(this.f_97735_ + 25, this.f_97736_ + 34, this.f_97735_ + 43, this.f_97736_ + 52, 0xFF555555);
        g.m_280509_(this.f_97735_ + 26, this.f_97736_ + 35, this.f_97735_ + 42, this.f_97736_ + 51, 0xFF8B8B8B);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // The title is cut to 160 pixels wide so it stays inside the panel.
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.f_96539_.getString(), 160), 8, 6, 0x404040, false);
        g.m_280614_(this.f_96547_, Component.m_237115_(this.f_97732_.bound()
                ? "gui.modularmachinery.lifeessence.bound" : "gui.modularmachinery.lifeessence.unbound"),
                8, 20, 0x404040, false);
        // Stored LP and capacity sit right of the orb slot, one line apart.
        g.m_280056_(this.f_96547_, this.f_97732_.amount() + " LP", 52, 34, 0x404040, false);
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.modularmachinery.lifeessence.capacity",
                new Object[]{this.f_97732_.capacity()}), 52, 47, 0x404040, false);
        // The inventory label sits just above the player slots, which start at y=84.
        g.m_280614_(this.f_96547_, this.f_169604_, 8, 72, 0x404040, false);
    }
}
