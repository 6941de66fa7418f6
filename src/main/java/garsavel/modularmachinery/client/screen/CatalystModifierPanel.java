/*
 * Edits a catalyst's list of modifiers, held as JSON objects in a private draft. open deep-copies
 * the source list. The list shows four rows at a time with a scroll offset. Four buttons cycle the
 * selected entry's target, io, operation and affectChance, and an edit box holds its multiplier.
 * Every action that leaves or changes the current entry first calls store, which writes the box
 * text into the entry and blocks the action if parsing or validation fails. init must run before
 * open or setVisible, because both touch the buttons it creates.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.editor.CatalystEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class CatalystModifierPanel {

    /**
     * Rebuilt by each init; setVisible toggles all of them together.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Working copy; the caller's array is only affected through the deep copy handed to apply.
     */
    private JsonArray draft = new JsonArray();
    /**
     * Selected entry; select clamps it to the draft's range and to 0 when the draft is empty.
     */
    private int index;
    /**
     * First visible row, kept between 0 and max(0, size - 4).
     */
    private int scroll;
    private Font font;
    private EditBox value;
    private Button target;
    private Button direction;
    private Button operation;
    private Button mode;
    private Button add;
    private Button up;
    private Button down;
    /**
     * Error text drawn in red in place of the hint; open and a successful store clear it.
     */
    private String status = "";
    /**
     * Remembered so that init and select can reapply the current visibility.
     */
    private boolean visible;

    void init(
            Font font,
            int left,
            int top,
            Consumer<AbstractWidget> register,
            Consumer<JsonArray> apply,
            Runnable cancel) {
        // Text typed before a re-init is saved here and put back after select has filled the box
        // from the stored multiplier.
        String text = value == null ? null : value.m_94155_();
        this.font = font;
        widgets.clear();

        value = new EditBox(font, left + 118, top + 192, 88, 18, Component.m_237113_("修改数值"));
        value.m_94199_(48);
        // The filter admits only digits and . e E + -, so input like 1e-3 or -2.5 can be typed;
        // malformed text such as "+-" still passes here and is rejected by store.
        value.m_94153_(
                s ->
                        s.chars()
                                .allMatch(c -> Character.isDigit(c) || ".eE+-".indexOf(c) >= 0));
        value.m_257544_(
                Tooltip.m_257550_(
                        Component.m_237113_(
                                "加法填写增减量，乘法填写倍率；支持负数和科学计数法\n"
                                        + "运行时间的加法单位为 tick，能量为 FE/t\n"
                                        + "修改概率时，0.1 表示 10 个百分点；乘法 2 表示翻倍\n"
                                        + "时间先合并加法再乘法；其他目标按列表顺序应用")));
        widgets.add(value);

        // The four cycle buttons pass a field code to change: 0 target, 1 direction (io), 2
        // operation, 3 mode (affectChance).
        target =
                Button.m_253074_(Component.m_237119_(), b -> change(0))
                        .m_252987_(left + 70, top + 166, 112, 20)
                        .m_253136_();
        direction =
                Button.m_253074_(Component.m_237119_(), b -> change(1))
                        .m_252987_(left + 188, top + 166, 72, 20)
                        .m_253136_();
        operation =
                Button.m_253074_(Component.m_237119_(), b -> change(2))
                        .m_252987_(left + 266, top + 166, 98, 20)
                        .m_253136_();
        mode =
                Button.m_253074_(Component.m_237119_(), b -> change(3))
                        .m_252987_(left + 218, top + 192, 146, 20)
                        .m_253136_();
        mode.m_257544_(
                Tooltip.m_257550_(
                        Component.m_237113_(
                                "数量／用量与概率分别修改；时间只修改时长\n"
                                        + "物品目标同时作用于候选组，流体目标包含每 tick 流体需求")));
        widgets.addAll(List.of(target, direction, operation, mode));

        add =
                Button.m_253074_(
                                Component.m_237113_("+ 修改器"),
                                b -> {
                                    // Storing first means an invalid value in the box blocks
                                    // adding; a new entry is appended and then selected.
                                    if (!store()) {
                                        return;
                                    }
                                    if (draft.size() >= CatalystEditor.MAX_MODIFIERS) {
                                        status = "修改器数量已达上限";
                                        return;
                                    }
                                    draft.add(CatalystEditor.modifier());
                                    index = draft.size() - 1;
                                    select();
                                })
                        .m_252987_(left + 292, top + 24, 74, 20)
                        .m_253136_();
        widgets.add(add);

        up =
                Button.m_253074_(Component.m_237113_("↑"), b -> move(-1))
                        .m_252987_(left + 232, top + 24, 26, 20)
                        .m_253136_();
        down =
                Button.m_253074_(Component.m_237113_("↓"), b -> move(1))
                        .m_252987_(left + 260, top + 24, 26, 20)
                        .m_253136_();
        widgets.addAll(List.of(up, down));

        widgets.add(
                Button.m_253074_(
                                Component.m_237113_("应用"),
                                b -> {
                                    if (store()) {
                                        // A deep copy is passed, so later edits in the panel do
                                        // not alter what was applied.
                                        apply.accept(draft.deepCopy());
                                    }
                                })
                        .m_252987_(left + 228, top + 212, 66, 20)
                        .m_257505_(
                                Tooltip.m_257550_(
                                        Component.m_237113_(
                                                "应用到催化剂草稿；回到催化剂窗口点击保存后写入服务器")))
                        .m_253136_());
        widgets.add(
                Button.m_253074_(Component.m_237113_("取消"), b -> cancel.run())
                        .m_252987_(left + 298, top + 212, 66, 20)
                        .m_253136_());

        // Order matters: register, then fill labels via select, then restore typed text, then
        // reapply visibility.
        widgets.forEach(register);
        select();
        if (text != null) {
            value.m_94144_(text);
        }
        setVisible(visible);
    }

    void open(JsonArray source) {
        // A deep copy is taken, so cancelling leaves the caller's array unchanged.
        draft = source.deepCopy();
        scroll = 0;
        index = 0;
        status = "";
        select();
        setVisible(true);
    }

    void setVisible(boolean show) {
        visible = show;
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = show;
            widget.f_93623_ = show;
        }
        // Entry controls are active only while the panel is shown and has at least one entry.
        boolean selected = show && !draft.isEmpty();
        EditBox value = this.value;
        Button target = this.target;
        Button direction = this.direction;
        Button operation = this.operation;
        mode.f_93623_ = selected;
        operation.f_93623_ = selected;
        direction.f_93623_ = selected;
        target.f_93623_ = selected;
        value.f_93623_ = selected;
        add.f_93623_ = show && draft.size() < CatalystEditor.MAX_MODIFIERS;
        // Up and down need a neighbour, e.g. with three entries and index 2, down is off because 2
        // + 1 < 3 is false.
        up.f_93623_ = selected && index > 0;
        down.f_93623_ = selected && index + 1 < draft.size();
        // The target at TARGETS index 0, which this panel treats as duration, has no direction or
        // mode to choose.
        if (selected && duration()) {
            mode.f_93623_ = false;
            direction.f_93623_ = false;
        }
        // The target at TARGETS index 1 has no mode choice; change also forces its affectChance to
        // false.
        if (selected
                && selected()
                        .get("target")
                        .getAsString()
                        .equals(CatalystEditor.TARGETS.get(1))) {
            mode.f_93623_ = false;
        }
    }

    private boolean duration() {
        return selected()
                .get("target")
                .getAsString()
                .equals(CatalystEditor.TARGETS.get(0));
    }

    /**
     * Assumes a non-empty draft; every caller checks isEmpty or selected first.
     */
    private JsonObject selected() {
        return draft.get(index).getAsJsonObject();
    }

    private boolean store() {
        // With no entries there is nothing to write, so actions proceed.
        if (draft.isEmpty()) {
            return true;
        }
        try {
            // Parse errors, NaN or infinity, and validateModifier failures all end in the catch,
            // set status and return false; "1e-1" parses to 0.1.
            float parsed = Float.parseFloat(value.m_94155_());
            if (!Float.isFinite(parsed)) {
                throw new IllegalArgumentException();
            }
            selected().addProperty("multiplier", parsed);
            CatalystEditor.validateModifier(selected());
            status = "";
            return true;
        } catch (RuntimeException invalid) {
            status = "请填写有效的有限数值";
            return false;
        }
    }

    private void change(int field) {
        // Pending text is stored before a field changes, so an invalid value blocks the change.
        if (!store() || draft.isEmpty()) {
            return;
        }
        JsonObject mod = selected();
        switch (field) {
            case 0:
                // Cycles through TARGETS and wraps, so with n targets index n - 1 goes to 0; an
                // unknown target gives indexOf -1 and so lands on 0.
                int next =
                        (CatalystEditor.TARGETS.indexOf(mod.get("target").getAsString()) + 1)
                                % CatalystEditor.TARGETS.size();
                mod.addProperty("target", CatalystEditor.TARGETS.get(next));
                // Targets that hide a choice get it fixed: index 0 forces affectChance false and
                // io input, and index 1 forces affectChance false.
                if (next == 0) {
                    mod.addProperty("affectChance", false);
                    mod.addProperty("io", "input");
                }
                if (next == 1) {
                    mod.addProperty("affectChance", false);
                }
                break;
            case 1:
                mod.addProperty("io", "input".equals(mod.get("io").getAsString()) ? "output" : "input");
                break;
            case 2:
                // Toggles between 0 and 1; 0 is shown as addition and 1 as multiplication.
                mod.addProperty("operation", 1 - mod.get("operation").getAsInt());
                break;
            case 3:
                mod.addProperty("affectChance", !mod.get("affectChance").getAsBoolean());
                break;
            default:
                throw new IllegalArgumentException();
        }
        select();
    }

    private void move(int delta) {
        int next = index + delta;
        // Out-of-range moves return before store runs, so an invalid value only blocks moves that
        // could actually happen.
        if (next < 0 || next >= draft.size() || !store()) {
            return;
        }
        JsonElement other = draft.get(next);
        draft.set(next, draft.get(index));
        draft.set(index, other);
        index = next;
        select();
    }

    private void select() {
        // With an empty draft, size - 1 is -1 and index clamps to 0; the scroll then shifts so
        // index stays within rows scroll to scroll + 3, e.g. index 6 with scroll 0 gives scroll 3.
        index = Math.max(0, Math.min(index, draft.size() - 1));
        scroll = Math.max(0, Math.min(scroll, Math.max(0, draft.size() - 4)));
        if (index < scroll) {
            scroll = index;
        }
        if (index >= scroll + 4) {
            scroll = index - 3;
        }
        if (!draft.isEmpty()) {
            JsonObject mod = selected();
            target.m_93666_(
                    Component.m_237113_(
                            CatalystEditor.targetLabel(mod.get("target").getAsString())));
            direction.m_93666_(
                    Component.m_237113_(
                            duration()
                                    ? "时长"
                                    : "input".equals(mod.get("io").getAsString())
                                            ? "输入"
                                            : "输出"));
            operation.m_93666_(
                    Component.m_237113_(mod.get("operation").getAsInt() == 0 ? "加法 ＋" : "乘法 ×"));
            mode.m_93666_(
                    Component.m_237113_(
                            duration()
                                    ? "修改时长（tick）"
                                    : mod.get("target").getAsString()
                                            .equals(
                                                    CatalystEditor.TARGETS
                                                            .get(1))
                                            ? "修改能量（FE/t）"
                                            : mod.get("affectChance")
                                                            .getAsBoolean()
                                                    ? "修改概率"
                                                    : "修改数量／用量"));
            // Replaces any unsaved text in the box with the stored multiplier.
            value.m_94144_(mod.get("multiplier").getAsString());
        } else {
            target.m_93666_(Component.m_237113_("选择目标"));
            direction.m_93666_(Component.m_237113_("输入／输出"));
            operation.m_93666_(Component.m_237113_("加法／乘法"));
            mode.m_93666_(Component.m_237113_("修改数量／概率"));
            value.m_94144_("");
        }
        // Active states depend on the selection, so they are refreshed after every selection
        // change.
        setVisible(visible);
    }

    boolean click(int x, int y) {
        // Coordinates share the space used by draw; any click inside the list area returns true
        // and so is consumed, even on an empty row.
        if (x < 66 || x >= 374 || y < 64 || y >= 160) {
            return false;
        }
        // Rows are 24 high, e.g. y 100 with scroll 2 gives 2 + 36 / 24 = 3.
        int clicked = scroll + (y - 64) / 24;
        if (clicked >= draft.size()) {
            return true;
        }
        // x of 350 or more is the delete column where draw puts the ×.
        if (x >= 350) {
            // Deleting another entry needs the current one stored first; deleting the selected
            // entry discards its unsaved text.
            if (clicked != index && !store()) {
                return true;
            }
            draft.remove(clicked);
            // Keeps the same entry selected when a row above it is removed.
            if (clicked < index) {
                index--;
            }
            select();
        } else if (clicked != index && store()) {
            index = clicked;
            select();
        }
        return true;
    }

    void scroll(double delta) {
        // Moves one row per event whatever the delta's size; a positive delta scrolls up, within
        // the same limits select uses.
        scroll = Math.max(
                0, Math.min(scroll - (int) Math.signum(delta), Math.max(0, draft.size() - 4)));
    }

    /**
     * Truncates by pixel width and reserves room for the appended "...".
     */
    private String trim(String text, int width) {
        return font.m_92895_(text) <= width
                ? text
                : font.m_92834_(text, width - font.m_92895_("...")) + "...";
    }

    void draw(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(58, 18, 382, 248, 0xff252a31);
        graphics.m_280614_(
                font, Component.m_237113_("催化剂 · 修改器"), 70, 29, 0xffffff, false);
        graphics.m_280614_(
                font,
                Component.m_237113_("找到催化剂才生效；点击按钮切换属性"),
                70,
                50,
                0xffb8c0c8,
                false);

        // The list background covers the same x range and the start of the y range that click
        // tests.
        graphics.m_280509_(66, 62, 374, 160, 0xff30363d);
        for (int row = 0; row < 4 && scroll + row < draft.size(); row++) {
            int i = scroll + row;
            int y = 64 + row * 24;
            JsonObject mod = draft.get(i).getAsJsonObject();
            if (i == index) {
                graphics.m_280509_(68, y, 372, y + 24, 0xff5b4a28);
            }
            String label =
                    CatalystEditor.targetLabel(mod.get("target").getAsString());
            // Entries with the duration target show only their label; the others add direction and
            // whether chance or amount is changed.
            if (!mod.get("target")
                    .getAsString()
                    .equals(CatalystEditor.TARGETS.get(0))) {
                label +=
                        " · "
                                + ("input".equals(mod.get("io").getAsString()) ? "输入" : "输出")
                                + (mod.get("affectChance").getAsBoolean() ? "概率" : "用量");
            }
            graphics.m_280614_(
                    font,
                    Component.m_237113_(trim((i + 1) + ". " + label, 262)),
                    76,
                    y + 2,
                    0xffffff,
                    false);
            graphics.m_280614_(
                    font,
                    Component.m_237113_(
                            trim(
                                    (mod.get("operation").getAsInt() == 0 ? "加上 " : "乘以 ")
                                            + mod.get("multiplier").getAsString(),
                                    262)),
                    76,
                    y + 13,
                    0xffb8c0c8,
                    false);
            graphics.m_280614_(font, Component.m_237113_("×"), 355, y + 8, 0xffff5555, false);
        }
        // Drawn only when the draft is empty, in place of the rows.
        if (draft.isEmpty()) {
            graphics.m_280614_(
                    font,
                    Component.m_237113_("点击 + 修改器添加效果；缺少催化剂仍可加工"),
                    74,
                    88,
                    0xffb8c0c8,
                    false);
        }

        graphics.m_280614_(font, Component.m_237113_("数值"), 70, 197, 0xffffff, false);
        // A non-empty status replaces the default hint and is drawn in red.
        String hint =
                status.isEmpty()
                        ? "应用只改草稿；返回后保存催化剂才生效"
                        : status;
        graphics.m_280614_(
                font,
                Component.m_237113_(trim(hint, 296)),
                70,
                234,
                status.isEmpty() ? 0xffb8c0c8 : 0xffff7777,
                false);
    }
}
