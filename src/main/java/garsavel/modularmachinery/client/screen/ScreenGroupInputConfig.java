package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuGroupInputConfig;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Group-input settings of one machine part, opened from the item bus screen. The group id field
 * (Enter sends it, the -/+ buttons step it) and the on/off button each send
 * {@link ModularmachineryNetwork.PktGroupInputConfig} with both values; the shown values follow the
 * menu's synced ones while the field is not being edited.
 */
public class ScreenGroupInputConfig extends AbstractContainerScreen<MenuGroupInputConfig> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guismartinterface.png");

    private EditBox groupIdField;
    private Button toggleButton;

    public ScreenGroupInputConfig(MenuGroupInputConfig menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = MenuGroupInputConfig.PANEL_WIDTH;
        f_97727_ = MenuGroupInputConfig.PANEL_HEIGHT;
        f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        groupIdField = new EditBox(f_96547_, f_97735_ + 8, f_97736_ + 32, 60, 18,
                Component.m_237115_("gui.groupinputconfig.group_id"));
        groupIdField.m_94199_(9);
        groupIdField.m_94153_(text -> text.matches("[0-9]*"));
        groupIdField.m_94144_(Integer.toString(f_97732_.getGroupId()));
        m_142416_(groupIdField);
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> send(shownGroupId() - 1, f_97732_.isGroupInput()))
                .m_252987_(f_97735_ + 72, f_97736_ + 31, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> send(shownGroupId() + 1, f_97732_.isGroupInput()))
                .m_252987_(f_97735_ + 94, f_97736_ + 31, 20, 20).m_253136_());
        toggleButton = m_142416_(Button.m_253074_(toggleLabel(), b -> send(shownGroupId(), !f_97732_.isGroupInput()))
                .m_252987_(f_97735_ + 8, f_97736_ + 54, 160, 20).m_253136_());
    }

    private Component toggleLabel() {
        return Component.m_237115_(f_97732_.isGroupInput()
                ? "gui.groupinputconfig.group_input.on" : "gui.groupinputconfig.group_input.off");
    }

    /** The id the field shows (the menu's reads -1 while group input is off), else the menu's. */
    private int shownGroupId() {
        try {
            return Integer.parseInt(groupIdField.m_94155_().trim());
        } catch (NumberFormatException e) {
            return f_97732_.getGroupId();
        }
    }

    /** Group ids below 0 are sent as 0; the field shows the sent id at once. */
    private void send(int groupId, boolean groupInput) {
        int id = Math.max(0, groupId);
        groupIdField.m_94144_(Integer.toString(id));
        ModularmachineryNetwork.PktGroupInputConfig.send(f_97732_.getMachinePos(), id, groupInput);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (groupIdField != null && groupIdField.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            try {
                send(Integer.parseInt(groupIdField.m_94155_().trim()), f_97732_.isGroupInput());
            } catch (NumberFormatException ignored) {
                // Empty text or a value outside the int range sends nothing.
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (groupIdField != null && !groupIdField.m_93696_()) {
            String synced = Integer.toString(f_97732_.getGroupId());
            if (!synced.equals(groupIdField.m_94155_())) groupIdField.m_94144_(synced);
        }
        if (toggleButton != null) toggleButton.m_93666_(toggleLabel());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.groupinputconfig.group_id"), 8, 20, 0x404040, false);
    }
}
