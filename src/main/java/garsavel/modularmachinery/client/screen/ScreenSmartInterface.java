/*
 * Shows one smart-interface binding at a time, read from the client's copy of the block entity at
 * the menu's position, and lets the player type a new float value for it. index picks the binding;
 * count() finds how many exist by probing getMachineData from 0 until it returns null. Each tick
 * clamps index to the current count and, unless the field has focus, rewrites the field from the
 * synced value, so typed text lasts only while editing. sendTyped parses the field as a float and
 * sends it with the binding's key; text that does not parse sends nothing.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuSmartInterface;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Smart interface screen. The numbers are read from the client's synced {@link TileSmartInterface}
 * at the menu's position, one bound type at a time (the arrows page through them), with the
 * machine's header, value and footer lines for that type. A typed number is sent with Enter or the
 * apply button as {@link ModularmachineryNetwork.PktSmartInterfaceUpdate}.
 */
public class ScreenSmartInterface extends AbstractContainerScreen<MenuSmartInterface> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guismartinterface.png");
    private static final int COLOR_TEXT = 0x404040;

    private EditBox valueField;
    /**
     * Zero-based binding shown; page() and the tick clamp keep it below the current count.
     */
    private int index;

    public ScreenSmartInterface(MenuSmartInterface menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Fixed panel size, since this menu defines no size constants.
        f_97726_ = 176;
        f_97727_ = 166;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        valueField = new EditBox(f_96547_, f_97735_ + 8, f_97736_ + 96, 108, 18,
                Component.m_237115_("gui.smartinterface.value"));
        valueField.m_94199_(32);
        // Allows digits and . e E + - so values in exponent form can be typed. A string like "1e"
        // still passes the filter and is rejected when sendTyped parses it.
        valueField.m_94153_(text -> text.chars().allMatch(c -> Character.isDigit(c) || ".eE+-".indexOf(c) >= 0));
        m_142416_(valueField);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.smartinterface.apply"), b -> sendTyped())
                .m_252987_(f_97735_ + 120, f_97736_ + 95, 48, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> page(-1))
                .m_252987_(f_97735_ + 132, f_97736_ + 16, 18, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> page(1))
                .m_252987_(f_97735_ + 152, f_97736_ + 16, 18, 14).m_253136_());
        // Fills the field once at init: the current value, or empty when there is no binding.
        showCurrent();
    }

    private TileSmartInterface.SmartInterfaceProvider provider() {
        // Null when there is no client or level, or when the block entity is not a smart
        // interface.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        return f_96541_.f_91073_.m_7702_(f_97732_.getInterfacePos()) instanceof TileSmartInterface tile
                ? tile.provideComponent() : null;
    }

    private int count(TileSmartInterface.SmartInterfaceProvider provider) {
        int count = 0;
        while (provider != null && provider.getMachineData(count) != null) count++;
        return count;
    }

    private TileSmartInterface.Data current() {
        TileSmartInterface.SmartInterfaceProvider provider = provider();
        return provider == null ? null : provider.getMachineData(index);
    }

    private void page(int step) {
        int count = count(provider());
        // With no bindings, index is left alone, which also avoids floorMod by zero throwing.
        if (count == 0) return;
        // Wraps in both directions. For example, with 3 entries, index 0 and step -1 give 2.
        index = Math.floorMod(index + step, count);
        showCurrent();
    }

    private void showCurrent() {
        TileSmartInterface.Data data = current();
        valueField.m_94144_(data == null ? "" : formatNumber(data.getNumber()));
    }

    private static String formatNumber(double number) {
        // The server keeps the value a float, so it is shown as one.
        return Float.toString((float) number);
    }

    private void sendTyped() {
        TileSmartInterface.Data data = current();
        // Without a current binding there is no key to send with, so nothing is sent.
        if (data == null) return;
        try {
            ModularmachineryNetwork.PktSmartInterfaceUpdate.send(f_97732_.getInterfacePos(), data.getKey(),
                    Float.parseFloat(valueField.m_94155_().trim()));
        } catch (NumberFormatException ignored) {
            // Not a number; nothing is sent.
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // These key codes submit the typed value, and the key is consumed.
        if (valueField != null && valueField.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            sendTyped();
            return true;
        }
        // While the field has focus, every other key except 256 goes to the field first. When
        // either field check passes, the key stops here and does not reach the screen's own
        // handling.
        if (valueField != null && valueField.m_93696_() && keyCode != 256
                && (valueField.m_7933_(keyCode, scanCode, modifiers) || valueField.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        int count = count(provider());
        // Bindings can disappear between ticks; with none left, index falls back to 0.
        if (index >= count) index = Math.max(0, count - 1);
        // While the field is not being edited it follows the synced value.
        TileSmartInterface.Data data = current();
        if (valueField != null && !valueField.m_93696_() && data != null) {
            String synced = formatNumber(data.getNumber());
            // Writes only when the text differs, so an unchanged value is not set again every
            // tick.
            if (!synced.equals(valueField.m_94155_())) valueField.m_94144_(synced);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The menu has no slots, so only the title is drawn, not the inventory label.
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, COLOR_TEXT, false);
        TileSmartInterface.SmartInterfaceProvider provider = provider();
        TileSmartInterface.Data data = provider == null ? null : provider.getMachineData(index);
        if (data == null) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.smartinterface.none"), 8, 20, COLOR_TEXT, false);
            return;
        }
        // Entry position is one-based over the current count, for example 2 of 5.
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.smartinterface.entry", index + 1, count(provider)),
                8, 20, COLOR_TEXT, false);
        // Falls back to the parent id when the machine has no display name.
        String machineName = data.getParentName().isEmpty() ? data.getParent() : data.getParentName();
        graphics.m_280056_(f_96547_, machineName, 8, 34, COLOR_TEXT, false);

        // A machine is looked up only for a non-empty parent id. The type is null when the machine
        // is not loaded or does not define this key.
        DynamicMachine machine = data.getParent().isEmpty() ? null
                : MachineReloadListener.getLoader().findByName(data.getParent());
        SmartInterfaceType type = machine == null ? null : machine.getSmartInterfaceTypes().get(data.getKey());
        String value = formatNumber(data.getNumber());
        int y = 48;
        if (type != null && !type.getHeaderInfo().isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(type.getHeaderInfo()), 8, y, COLOR_TEXT, false);
            // A header line pushes the value line down by 12 px.
            y += 12;
        }
        Component valueLine = type != null && !type.getValueInfo().isEmpty()
                ? Component.m_237110_(type.getValueInfo(), value)
                : Component.m_237113_(data.getKey() + ": " + value);
        graphics.m_280614_(f_96547_, valueLine, 8, y, COLOR_TEXT, false);
        if (type != null && !type.getFooterInfo().isEmpty()) {
            // The footer goes 12 px below the value line, wherever that ended up.
            graphics.m_280614_(f_96547_, Component.m_237115_(type.getFooterInfo()), 8, y + 12, COLOR_TEXT, false);
        }
    }
}
