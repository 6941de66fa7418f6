/*
 * A modal picker for choosing one selector tag from a declared list, or clearing it, which passes
 * the choice to a save callback. init must run before open, draw or setVisible, since those use
 * the search box and save button it creates. open loads the tags and the stored value. Clicks and
 * wheel moves shift a three-row window over the search-filtered list. setVisible recomputes which
 * widgets are shown and active, including whether save is allowed. click, tooltip and draw use
 * fixed coordinates with no left/top offset, unlike the widgets placed by init.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;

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

final class SelectorBindingPanel {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private List<String> options = List.of();
    /**
     * current is the value stored before opening and selected is the pending choice; an empty
     * string means no tag limit.
     */
    private String current = "", selected = "";
    /**
     * Index of the first filtered entry shown in the three-row list.
     */
    private int scroll;
    private Font font;
    private EditBox search;
    private Button save;
    /**
     * Remembered so that init can reapply the same state to freshly built widgets.
     */
    private boolean visible, busy;

    void init(Font font, int left, int top, Consumer<AbstractWidget> register, Consumer<String> apply, Runnable cancel) {
        // Reads the old box's text before it is replaced, so rebuilding the widgets keeps the
        // typed query.
        String query = search == null ? "" : search.m_94155_();
        this.font = font;
        widgets.clear();
        search = new EditBox(font, left + 74, top + 84, 292, 18, Component.m_237113_("搜索接口分组"));
        search.m_94199_(256);
        search.m_257771_(Component.m_237113_("搜索结构中的 selector-tag"));
        // Each text change returns to the top, so the window cannot start past the end of a
        // shorter filtered list.
        search.m_94151_(value -> scroll = 0);
        search.m_94144_(query);
        widgets.add(search);
        widgets.add(Button.m_253074_(Component.m_237113_("不限接口"), b -> selected = "")
                .m_252987_(left + 74, top + 108, 84, 20).m_257505_(Tooltip.m_257550_(
                        Component.m_237113_("移除 selector-tag，允许使用整个成型结构的对应接口\n包括已标记分组和未标记分组的接口")))
                .m_253136_());
        // The lambda reads selected when clicked, so it saves whatever was chosen last, not the
        // value at init time.
        save = Button.m_253074_(Component.m_237113_("保存"), b -> apply.accept(selected))
                .m_252987_(left + 228, top + 222, 66, 20).m_253136_();
        widgets.add(save);
        widgets.add(Button.m_253074_(Component.m_237113_("取消"), b -> cancel.run())
                .m_252987_(left + 300, top + 222, 66, 20).m_253136_());
        widgets.forEach(register);
        // On the first init visible is false, so every widget starts hidden until open runs.
        setVisible(visible, busy);
    }

    void open(JsonArray tags, String current) {
        // Drops duplicates and sorts, so ["b","a","b"] becomes ["a","b"].
        options = tags.asList().stream().map(value -> value.getAsString()).distinct().sorted().toList();
        this.current = current;
        selected = current;
        scroll = 0;
        search.m_94144_("");
        setVisible(true, false);
    }

    void setVisible(boolean show, boolean pending) {
        visible = show;
        busy = pending;
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = show;
            widget.f_93623_ = show && !pending;
        }
        // Save additionally needs a selection of at most 256 characters with no ISO control
        // characters, the same length limit as the search box.
        save.f_93623_ = show && !pending && selected.length() <= 256 && selected.chars().noneMatch(Character::isISOControl);
        save.m_93666_(Component.m_237113_(pending ? "保存中…" : "保存"));
    }

    private List<String> filtered() {
        ArrayList<String> values = new ArrayList<>(options);
        // An existing value missing from the declared tags is put first, so it stays visible and
        // can be reselected; draw labels it as undeclared.
        if (!current.isEmpty() && !values.contains(current)) values.add(0, current);
        String query = search.m_94155_().toLowerCase(Locale.ROOT);
        // Case-insensitive substring match; an empty query keeps every entry.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * A positive delta moves up one row and a negative delta moves down one row, clamped to
     * 0..size-3. For example, 5 entries allow scroll 0 to 2, and 2 entries pin it at 0.
     */
    void scroll(double delta) { scroll = Math.max(0, Math.min(Math.max(0, filtered().size() - 3), scroll - (int) Math.signum(delta))); }

    boolean click(int x, int y) {
        // The list area is 292 by 60 pixels, three rows of 20. A hit inside it returns true even
        // on an empty row, so the click is consumed.
        if (x < 74 || x >= 366 || y < 134 || y >= 194) return false;
        // Example: with scroll 1 and y 160, (160-134)/20 = 1, so index 2 is chosen.
        List<String> values = filtered(); int index = scroll + (y - 134) / 20; if (index < values.size()) selected = values.get(index);
        // Refreshes save's enabled state for the new selection.
        setVisible(visible, busy); return true;
    }

    void draw(GuiGraphics graphics, String status, boolean failed) {
        // setVisible runs every frame, so the widget states follow selected. The first fill dims
        // the whole screen behind the panel.
        setVisible(visible, busy); graphics.m_280509_(0, 0, 440, 256, 0x99000000); graphics.m_280509_(58, 18, 382, 252, 0xFF252A31);
        graphics.m_280614_(font, Component.m_237113_("需求 · 接口分组"), 74, 29, 0xFFFFFF, false);
        graphics.m_280614_(font, Component.m_237113_(trim("按结构标签匹配，区分大小写；不是智能接口数值类型", 292)), 74, 46, 0xFFB8C0C8, false);
        graphics.m_280614_(font, Component.m_237113_(trim("当前：" + (current.isEmpty() ? "不限接口" : current), 292)), 74, 64, 0xFF8ED6FF, false);
        graphics.m_280614_(font, Component.m_237113_(trim("选择：" + (selected.isEmpty() ? "不限接口" : selected), 200)), 164, 114, 0xFFFFD36A, false);
        graphics.m_280509_(72, 132, 368, 196, 0xFF30363D); List<String> values = filtered();
        for (int row = 0; row < 3 && scroll + row < values.size(); row++) {
            String tag = values.get(scroll + row); int y = 134 + row * 20;
            if (tag.equals(selected)) graphics.m_280509_(74, y, 366, y + 20, 0xFF5B4A28);
            // Only a carried-over current value can be missing from options, and it gets a suffix
            // marking it as undeclared.
            graphics.m_280614_(font, Component.m_237113_(trim(tag + (options.contains(tag) ? "" : "（现有值，结构未声明）"), 276)), 80, y + 6, tag.equals(selected) ? 0xFFFFD36A : 0xFFFFFF, false);
        }
        if (values.isEmpty()) graphics.m_280614_(font, Component.m_237113_("没有匹配分组；需先在机器结构中声明"), 80, 143, 0xFFB8C0C8, false);
        // A non-blank status from the caller replaces the default hint, and failed draws it in
        // red.
        String hint = status.isBlank() ? "结构声明含动态模板；实际接口以当前成型结构为准" : status;
        graphics.m_280614_(font, Component.m_237113_(trim(hint, 292)), 74, 203, failed ? 0xFFFF7777 : 0xFFB8C0C8, false);
        // The arrow appears only when scrolling is possible, that is, with more than three
        // entries.
        if (values.size() > 3) graphics.m_280614_(font, Component.m_237113_("↕"), 354, 183, 0xFF8ED6FF, false);
    }

    void tooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        // Uses the same hit area and row maths as click; a hidden panel shows nothing.
        if (!visible || x < 74 || x >= 366 || y < 134 || y >= 194) return;
        List<String> values = filtered(); int index = scroll + (y - 134) / 20;
        if (index < values.size()) graphics.m_280666_(font, List.of(Component.m_237113_(values.get(index)),
                Component.m_237113_("单击选择后保存；缺少对应接口时不会回退到其他分组")), mouseX, mouseY);
    }
    /**
     * Text wider than width pixels is cut to width minus the width of "..." and then gets "..."
     * appended.
     */
    private String trim(String text, int width) { return font.m_92895_(text) <= width ? text : font.m_92834_(text, width - font.m_92895_("...")) + "..."; }
}
