/*
 * An editor for a smart-interface numeric condition: one type picked from a declared list, plus
 * inclusive minimum and maximum text fields. Save passes the JsonObject built by
 * SmartInterfaceEditor.create to a callback. init builds the widgets, keeping earlier search, min
 * and max text, and must precede open. open loads the declared types and any existing condition.
 * error() validates by building the value; setVisible, draw and tooltip all call it, so the save
 * button and the hint follow the inputs. click, tooltip and draw use fixed coordinates with no
 * left/top offset.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class SmartInterfacePanel {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private List<String> options = List.of();
    /**
     * An empty selected means no type chosen; scroll is the first visible row of the filtered
     * list.
     */
    private String selected = ""; private int scroll;
    private Font font; private EditBox search, min, max; private Button save; private boolean visible, busy;

    void init(Font font, int left, int top, Consumer<AbstractWidget> register, Consumer<JsonObject> apply, Runnable cancel) {
        // Keeps the previous texts across a rebuild; on the first init the bounds default to "0".
        String query = search == null ? "" : search.m_94155_(), low = min == null ? "0" : min.m_94155_(), high = max == null ? "0" : max.m_94155_();
        this.font = font; widgets.clear();
        search = new EditBox(font, left + 74, top + 66, 292, 18, Component.m_237113_("搜索智能接口类型"));
        search.m_94199_(256); search.m_257771_(Component.m_237113_("搜索机器声明的数值类型")); search.m_94151_(value -> scroll = 0); search.m_94144_(query); widgets.add(search);
        min = new EditBox(font, left + 116, top + 164, 96, 18, Component.m_237113_("最小值（包含）")); max = new EditBox(font, left + 270, top + 164, 96, 18, Component.m_237113_("最大值（包含）"));
        for (EditBox box : List.of(min, max)) {
            // Only digits and . e E + - can be typed, so "1e-3" fits but "abc" is rejected. Text
            // like "1-2" still passes here and is caught by error().
            box.m_94199_(64); box.m_94153_(value -> value.chars().allMatch(c -> Character.isDigit(c) || ".eE+-".indexOf(c) >= 0));
            box.m_257544_(Tooltip.m_257550_(Component.m_237113_("支持负数、小数和科学计数法；精度与源版 float 一致\n两端都包含；相同值表示精确匹配，不受批量倍率影响"))); widgets.add(box);
        }
        // Set after the filter is installed, so the restored text goes through it.
        min.m_94144_(low); max.m_94144_(high);
        // value() is parsed at click time; save is only enabled while error() is empty.
        save = Button.m_253074_(Component.m_237113_("保存"), b -> apply.accept(value())).m_252987_(left + 228, top + 222, 66, 20).m_253136_(); widgets.add(save);
        widgets.add(Button.m_253074_(Component.m_237113_("取消"), b -> cancel.run()).m_252987_(left + 300, top + 222, 66, 20).m_253136_());
        widgets.forEach(register); setVisible(visible, busy);
    }

    void open(JsonArray types, JsonObject existing) {
        options = types.asList().stream().map(JsonElement::getAsString).distinct().sorted().toList();
        // A new condition defaults to the first sorted type, or empty if none exist. An existing
        // one must carry "interface" and "min", and its interface may be undeclared, which error()
        // then reports.
        selected = existing == null ? options.stream().findFirst().orElse("") : existing.get("interface").getAsString();
        min.m_94144_(existing == null ? "0" : existing.get("min").getAsString());
        // A missing "max" falls back to "min", giving an exact match: {"min":5} fills both fields
        // with 5.
        max.m_94144_(existing == null ? "0" : existing.has("max") ? existing.get("max").getAsString() : existing.get("min").getAsString());
        scroll = 0; search.m_94144_(""); setVisible(true, false);
    }

    /**
     * Float.parseFloat throws NumberFormatException on unparsable text. error() treats any
     * RuntimeException from here, including one from create, as invalid bounds.
     */
    private JsonObject value() { return SmartInterfaceEditor.create(selected, Float.parseFloat(min.m_94155_()), Float.parseFloat(max.m_94155_())); }
    /**
     * Returns the first problem as a message, or empty when saving is allowed. The checks run in
     * order: no declared types, selection not declared, then bounds that fail to build.
     */
    private String error() {
        if (options.isEmpty()) return "没有共同类型；需先在机器中声明 smart-interface-types";
        if (!options.contains(selected)) return "请选择对应机器共同声明的类型";
        // Builds the value only to test it; the result is discarded.
        try { value(); return ""; } catch (RuntimeException invalid) { return "上下限须为有限数字，且最小值 ≤ 最大值"; }
    }
    void setVisible(boolean show, boolean pending) {
        visible = show; busy = pending;
        for (AbstractWidget widget : widgets) { widget.f_93624_ = show; widget.f_93623_ = show && !pending; }
        save.f_93623_ = show && !pending && error().isEmpty(); save.m_93666_(Component.m_237113_(pending ? "保存中…" : "保存"));
    }
    private List<String> filtered() {
        String query = search.m_94155_().toLowerCase(Locale.ROOT);
        // Only declared types are listed, so an undeclared selection loaded by open never shows as
        // a row.
        return options.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
    }
    /**
     * Wheel steps one row per event, clamped to 0..size-3.
     */
    void scroll(double delta) { scroll = Math.max(0, Math.min(Math.max(0, filtered().size() - 3), scroll - (int) Math.signum(delta))); }
    boolean click(int x, int y) {
        // The list occupies three 20-pixel rows from y 90; any hit inside is consumed.
        if (x < 74 || x >= 366 || y < 90 || y >= 150) return false;
        // Example: with scroll 2 and y 95, (95-90)/20 = 0, so index 2 is chosen.
        List<String> values = filtered(); int index = scroll + (y - 90) / 20; if (index < values.size()) selected = values.get(index);
        setVisible(visible, busy); return true;
    }

    void draw(GuiGraphics graphics, String status, boolean failed) {
        setVisible(visible, busy); graphics.m_280509_(0, 0, 440, 260, 0x99000000); graphics.m_280509_(58, 18, 382, 252, 0xFF252A31);
        graphics.m_280614_(font, Component.m_237113_("智能接口 · 数值条件（输入）"), 74, 29, 0xFFFFFF, false);
        graphics.m_280614_(font, Component.m_237113_(trim("选择：" + (selected.isEmpty() ? "未选择" : selected), 292)), 74, 48, 0xFFFFD36A, false);
        graphics.m_280509_(72, 88, 368, 152, 0xFF30363D); List<String> values = filtered();
        for (int row = 0; row < 3 && scroll + row < values.size(); row++) {
            String type = values.get(scroll + row); int y = 90 + row * 20;
            if (type.equals(selected)) graphics.m_280509_(74, y, 366, y + 20, 0xFF5B4A28);
            graphics.m_280614_(font, Component.m_237113_(trim(type, 268)), 80, y + 6, type.equals(selected) ? 0xFFFFD36A : 0xFFFFFF, false);
        }
        if (values.isEmpty()) graphics.m_280614_(font, Component.m_237113_("没有匹配的已声明类型"), 80, 99, 0xFFB8C0C8, false);
        if (values.size() > 3) graphics.m_280614_(font, Component.m_237113_("↕"), 354, 139, 0xFF8ED6FF, false);
        graphics.m_280614_(font, Component.m_237113_("最小值"), 74, 169, 0xFFFFFF, false); graphics.m_280614_(font, Component.m_237113_("最大值"), 226, 169, 0xFFFFFF, false);
        graphics.m_280614_(font, Component.m_237113_("两端都包含；上下限相同表示精确匹配"), 74, 191, 0xFFB8C0C8, false);
        // The hint's priority is caller status, then the validation error, then the default
        // explanation.
        String error = error(); String hint = status.isBlank() ? (error.isEmpty() ? "仅检查数值，不消耗物品，也不设置概率" : error) : status;
        // Red when the caller reports failure or the inputs are invalid.
        graphics.m_280614_(font, Component.m_237113_(trim(hint, 292)), 74, 207, failed || !error.isEmpty() ? 0xFFFF7777 : 0xFFB8C0C8, false);
    }

    /**
     * Three hover regions: list rows, the selection line (which is drawn trimmed, so the full type
     * is shown), and the hint line, which shows the full error when one exists.
     */
    void tooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        if (x >= 74 && x < 366 && y >= 90 && y < 150) {
            List<String> values = filtered(); int index = scroll + (y - 90) / 20;
            if (index < values.size()) graphics.m_280666_(font, List.of(Component.m_237113_(values.get(index)),
                    Component.m_237113_("单击选择类型；需要成型结构中的智能接口发布该类型的数值")), mouseX, mouseY);
        } else if (x >= 74 && x < 366 && y >= 44 && y < 62) graphics.m_280666_(font, List.of(Component.m_237113_("接口类型：" + selected)), mouseX, mouseY);
        else if (x >= 74 && x < 366 && y >= 203 && y < 218 && !error().isEmpty()) graphics.m_280666_(font, List.of(Component.m_237113_(error())), mouseX, mouseY);
    }
    /**
     * Text wider than width pixels is cut to width minus the width of "..." and then gets "..."
     * appended.
     */
    private String trim(String text, int width) { return font.m_92895_(text) <= width ? text : font.m_92834_(text, width - font.m_92895_("...")) + "..."; }
}
