/*
 * Edits one parallelism value through six delta buttons and a text field, all built in m_7856_.
 * Buttons and the key handler clamp their value against the menu's maximum with clampParallelism
 * and send it for the menu's controller position. The screen keeps no value beyond the field text.
 * Current and maximum are read from the menu at each click or draw. The field is written only at
 * init and after button clicks.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuParallelController;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Client screen for the Parallel Controller. The value field plus +1/+10/+100 and -1/-10/-100
 * buttons send {@link ModularmachineryNetwork.PktSetParallelism} with the clamped value: clicks
 * send right away, <kbd>Enter</kbd> sends the typed value. The current and maximum values are
 * read from {@link MenuParallelController}.
 */
public class ScreenParallelController extends AbstractContainerScreen<MenuParallelController> {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 166;

    private static final int BUTTON_WIDTH = 30;
    private static final int BUTTON_HEIGHT = 20;
    // Decrement row above the value readout, increment row below it; x shared by the -/+ pairs.
    private static final int ROW_DECREMENT_Y = 26;
    private static final int ROW_INCREMENT_Y = 60;
    private static final int COLUMN_1_X = 7;
    private static final int COLUMN_10_X = 72;
    private static final int COLUMN_100_X = 139;

    // Value readout position.
    private static final int FIELD_X = 73;
    private static final int FIELD_Y = 48;
    private static final int FIELD_WIDTH = 95;
    private static final int FIELD_HEIGHT = 10;

    /**
     * Null until m_7856_ runs, which is why the key handler checks it.
     */
    private EditBox valueField;

    public ScreenParallelController(MenuParallelController menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = PANEL_WIDTH;
        f_97727_ = PANEL_HEIGHT;
        f_97731_ = -1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        addDeltaButton(COLUMN_1_X, ROW_DECREMENT_Y, -1, "-1");
        addDeltaButton(COLUMN_10_X, ROW_DECREMENT_Y, -10, "-10");
        addDeltaButton(COLUMN_100_X, ROW_DECREMENT_Y, -100, "-100");
        addDeltaButton(COLUMN_1_X, ROW_INCREMENT_Y, 1, "+1");
        addDeltaButton(COLUMN_10_X, ROW_INCREMENT_Y, 10, "+10");
        addDeltaButton(COLUMN_100_X, ROW_INCREMENT_Y, 100, "+100");

        valueField = new EditBox(f_96547_, f_97735_ + FIELD_X, f_97736_ + FIELD_Y,
                FIELD_WIDTH, FIELD_HEIGHT, Component.m_237115_("gui.parallelcontroller.current_value"));
        valueField.m_94199_(10);
        // Starts from the menu's current parallelism.
        valueField.m_94144_(Integer.toString(f_97732_.getParallelism()));
        m_142416_(valueField);
    }

    private void addDeltaButton(int x, int y, int delta, String label) {
        // The delta is added to the menu's current value, not to the field text, so typed but
        // unsent text is ignored by buttons. The sum goes through clampParallelism with the menu
        // maximum before sending, so a request such as 5 + 100 is adjusted there rather than sent
        // raw.
        m_142416_(Button.m_253074_(Component.m_237113_(label), button -> {
            int requested = ModularmachineryNetwork.PktSetParallelism.clampParallelism(
                    f_97732_.getParallelism() + delta, f_97732_.getMaxParallelism());
            ModularmachineryNetwork.PktSetParallelism.send(f_97732_.getControllerPos(), requested);
            // Show the requested value in the field right away.
            valueField.m_94144_(Integer.toString(requested));
        }).m_252987_(f_97735_ + x, f_97736_ + y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Handled only while the field reports m_93696_() and the key code is 257 or 335. Text is
        // trimmed first, so " 12 " parses as 12.
        if (valueField != null && valueField.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            String text = valueField.m_94155_().trim();
            try {
                int requested = Integer.parseInt(text);
                ModularmachineryNetwork.PktSetParallelism.send(f_97732_.getControllerPos(),
                        ModularmachineryNetwork.PktSetParallelism.clampParallelism(
                                requested, f_97732_.getMaxParallelism()));
            } catch (NumberFormatException ignored) {
                // Not a number; nothing is sent.
            }
            // Consumed even when parsing failed, so these keys never reach super in this state.
            // The field text is not rewritten to the clamped value, unlike after a button click.
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Reuses the smart-interface panel texture.
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guismartinterface.png");

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title and the maximum are drawn here; the current value appears in the field
        // itself.
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.parallelcontroller.max_value",
                f_97732_.getMaxParallelism()), 8, 16, 0x707070, false);
    }
}
