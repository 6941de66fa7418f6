package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the ME item input bus: the 4x4 marked grid on the left, the 4x4 stored grid on the
 * right. Clicking a marked slot marks it with the carried stack (handled by the menu); scrolling
 * over a marked slot changes its wanted count by 1 (Shift 10, Ctrl 100), which is sent as
 * {@link ModularmachineryNetwork.PktMEItemInputBusCount}. Marked counts may exceed 64 and are
 * drawn as they are.
 */
public class ScreenMEItemInputBus extends AbstractContainerScreen<MenuMEItemInputBus> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("modularmachinery",
            "textures/gui/meiteminputbus.png");
    private static final int COLOR_TEXT = 0x404040;

    public ScreenMEItemInputBus(MenuMEItemInputBus menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = MenuMEItemInputBus.PANEL_WIDTH;
        this.f_97727_ = MenuMEItemInputBus.PANEL_HEIGHT;
        this.f_97731_ = MenuMEItemInputBus.PLAYER_INV_Y - 11;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.meiteminputbus.title"), 8, 6, COLOR_TEXT, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.meiteminputbus.config"),
                MenuMEItemInputBus.CONFIG_X, MenuMEItemInputBus.CONFIG_Y - 11, COLOR_TEXT, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.meiteminputbus.stored"),
                MenuMEItemInputBus.STORED_X, MenuMEItemInputBus.STORED_Y - 11, COLOR_TEXT, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, COLOR_TEXT, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /** The marked slot under the mouse, or null. */
    private MenuMEItemInputBus.ConfigSlot configSlotAt(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (slot instanceof MenuMEItemInputBus.ConfigSlot config && m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                return config;
            }
        }
        return null;
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        MenuMEItemInputBus.ConfigSlot config = configSlotAt(mouseX, mouseY);
        if (config != null && !config.m_7993_().m_41619_()) {
            ItemStack marked = config.m_7993_();
            graphics.m_280666_(f_96547_, List.of(marked.m_41786_(),
                    Component.m_237110_("gui.meiteminputbus.marked_count", String.format("%,d", marked.m_41613_())),
                    Component.m_237115_("gui.meiteminputbus.scroll_hint")), mouseX, mouseY);
            return;
        }
        super.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        MenuMEItemInputBus.ConfigSlot config = configSlotAt(mouseX, mouseY);
        if (config == null || config.m_7993_().m_41619_() || delta == 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int step = m_96637_() ? 100 : m_96638_() ? 10 : 1;
        // Computed in long so the sum cannot overflow; counts stay between 1 and Integer.MAX_VALUE.
        long wanted = (long) config.m_7993_().m_41613_() + (delta > 0 ? step : -step);
        wanted = Math.max(1L, Math.min(Integer.MAX_VALUE, wanted));
        ModularmachineryNetwork.PktMEItemInputBusCount.send(f_97732_.getBusPos(), config.getGridIndex(), (int) wanted);
        return true;
    }
}
