/*
 * Edits a list of tooltip lines as a draft: a three-row list with a selected line, a text box that
 * holds that line, add, up and down buttons, and a preview mode that wraps the lines and shows
 * seven rows at a time. Text typed in the box only reaches the draft through store(), so every
 * action that changes the selection or the order calls it first. The host screen calls init, then
 * open, and passes on its clicks, wheel events, escape and drawing. The translate flag decides
 * whether the preview resolves each line through RecipeTooltipText or shows it as plain text, and
 * it also picks the hint texts.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.client.RecipeTooltipText;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class RecipeTooltipPanel {

    private final boolean translate;

    /**
     * The no-argument form turns translation on.
     */
    RecipeTooltipPanel() {
        this(true);
    }

    RecipeTooltipPanel(boolean translate) {
        this.translate = translate;
    }

    /**
     * Holds every control built by init, so update can toggle them together and register can hand
     * them to the screen.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();

    /**
     * Working copy of the lines; whenever it is non-empty, index points into it.
     */
    private final List<String> draft = new ArrayList<>();

    private Font font;

    private EditBox text;

    private Button add;

    private Button up;

    private Button down;

    private Button previewButton;

    private int index;

    /**
     * scroll is the first of the three visible list rows; previewScroll is the first of the seven
     * visible wrapped preview rows.
     */
    private int scroll;

    private int previewScroll;

    private boolean visible;

    private boolean preview;

    /**
     * Calling store() before the widgets are replaced keeps edits still held in the old text box;
     * select() then loads the selected line into the new box.
     */
    void init(Font font, int left, int top, Consumer<AbstractWidget> register) {
        store();
        this.font = font;
        widgets.clear();
        // Adds an empty line only while the draft is below MAX_LINES, and selects the new line.
        add = Button.m_253074_(Component.m_237113_("+ 行"), button -> {
            store();
            if (draft.size() < RecipeTooltipEditor.MAX_LINES) {
                draft.add("");
                index = draft.size() - 1;
                select();
            }
        }).m_252987_(left + 56, top + 70, 52, 20).m_253136_();
        widgets.add(add);
        up = Button.m_253074_(Component.m_237113_("↑"), button -> move(-1)).m_252987_(left + 114, top + 70, 26, 20)
                .m_253136_();
        widgets.add(up);
        down = Button.m_253074_(Component.m_237113_("↓"), button -> move(1)).m_252987_(left + 144, top + 70, 26, 20)
                .m_253136_();
        widgets.add(down);
        // The label is left empty here because update() sets it from the preview flag.
        previewButton = Button.m_253074_(Component.m_237119_(), button -> {
            store();
            preview = !preview;
            previewScroll = 0;
            update();
        }).m_252987_(left + 280, top + 70, 104, 20).m_253136_();
        widgets.add(previewButton);
        text = new EditBox(font, left + 56, top + 150, 328, 18, Component.m_237113_("选中说明行的文字"));
        text.m_257544_(Tooltip.m_257550_(Component.m_237113_((translate
                ? "点击列表中的一行，在此输入文字或语言翻译键"
                : "点击列表中的一行，在此输入催化剂提示原文")
                + "\n颜色 &a、粗体 &l、重置 &r；普通 & 字符保持原样\n每行最多 512 字，共 64 行／8192 字；空行可保留\n"
                + (translate
                ? "只修改配方附加说明，不修改催化剂自身提示"
                : "只修改当前催化剂提示，不修改配方附加说明或催化效果"))));
        widgets.add(text);
        widgets.forEach(register);
        select();
    }

    /**
     * Replaces the draft and resets all scrolling; select() clamps index to 0 and fills the text
     * box.
     */
    void open(List<String> source) {
        draft.clear();
        draft.addAll(source);
        previewScroll = 0;
        scroll = 0;
        index = 0;
        preview = false;
        select();
    }

    /**
     * Does nothing before init or while the draft is empty; otherwise the stored line is built by
     * editedLine from the old line and the box text.
     */
    private void store() {
        if (text != null && !draft.isEmpty()) {
            draft.set(index, RecipeTooltipEditor.editedLine(draft.get(index), text.m_94155_()));
        }
    }

    /**
     * Stores first so that text still pending in the box is included; the result is a copy that
     * later edits do not change.
     */
    List<String> value() {
        store();
        return List.copyOf(draft);
    }

    /**
     * Returns the validation message, or null when the lines pass.
     */
    String error() {
        try {
            RecipeTooltipEditor.validate(value());
            return null;
        } catch (IllegalArgumentException invalid) {
            return invalid.getMessage();
        }
    }

    /**
     * Stores first so the edited text moves with its line; a move past either end is ignored, e.g.
     * index 0 with delta -1 gives -1 and returns.
     */
    private void move(int delta) {
        store();
        int next = index + delta;
        if (next < 0 || next >= draft.size()) {
            return;
        }
        Collections.swap(draft, index, next);
        index = next;
        select();
    }

    /**
     * Clamps index to 0..size-1 (0 when empty) and scroll to 0..size-3, then moves the window so
     * the selection is shown: for size 10, index 7 and scroll 2, 7 >= 5 sets scroll to 5, showing
     * rows 5 to 7. Before the line is set, the limit passed to the box is the larger of
     * MAX_LINE_LENGTH and the line's length.
     */
    private void select() {
        index = Math.max(0, Math.min(index, draft.size() - 1));
        scroll = Math.max(0, Math.min(scroll, Math.max(0, draft.size() - 3)));
        if (index < scroll) {
            scroll = index;
        }
        if (index >= scroll + 3) {
            scroll = index - 2;
        }
        String line = draft.isEmpty() ? "" : MachineNameFormatting.editable(draft.get(index));
        text.m_94199_(Math.max(RecipeTooltipEditor.MAX_LINE_LENGTH, line.length()));
        text.m_94144_(line);
        update();
    }

    void setVisible(boolean show) {
        visible = show;
        update();
    }

    /**
     * Sets both flags of every widget from visible, then narrows some of them: the text box is
     * hidden in preview and inert on an empty draft, add stays active only below MAX_LINES, and up
     * and down need a line on that side of the selection.
     */
    private void update() {
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        text.f_93624_ = visible && !preview;
        text.f_93623_ = text.f_93624_ && !draft.isEmpty();
        add.f_93623_ = visible && !preview && draft.size() < RecipeTooltipEditor.MAX_LINES;
        up.f_93623_ = visible && !preview && index > 0;
        down.f_93623_ = visible && !preview && index + 1 < draft.size();
        previewButton.m_93666_(Component.m_237113_(preview ? "返回编辑" : "预览说明"));
    }

    /**
     * Returns true when the key was used to leave preview, and false otherwise so the host can
     * handle it.
     */
    boolean escape() {
        if (!preview) {
            return false;
        }
        preview = false;
        update();
        return true;
    }

    /**
     * The list area is 56..384 by 96..144, with three rows of 16 px: y = 120 gives row 1, so the
     * clicked line is scroll + 1. A click under the last line is used up but changes nothing. x >=
     * 364 is the delete column where the × is drawn. Removing a line above the selection lowers
     * index so the same line stays selected; removing the selected line leaves index for select()
     * to clamp.
     */
    boolean click(int x, int y) {
        if (!visible || preview || x < 56 || x >= 384 || y < 96 || y >= 144) {
            return false;
        }
        int clicked = scroll + (y - 96) / 16;
        if (clicked >= draft.size()) {
            return true;
        }
        store();
        if (x >= 364) {
            draft.remove(clicked);
            if (clicked < index) {
                index--;
            }
        } else {
            index = clicked;
        }
        select();
        return true;
    }

    /**
     * Each wheel event moves one row, using the sign of delta, with positive delta scrolling up.
     * The preview area reaches down to 168, so it is taller than the list.
     */
    void scroll(int x, int y, double delta) {
        if (!visible || x < 56 || x >= 384 || y < 96 || y >= (preview ? 168 : 144)) {
            return;
        }
        if (preview) {
            previewScroll = Math.max(0, Math.min(previewScroll - (int) Math.signum(delta),
                    Math.max(0, previewLines().size() - 7)));
        } else {
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta), Math.max(0, draft.size() - 3)));
        }
    }

    /**
     * Wraps each line to 316 px; a line that wraps to nothing still adds one blank row so that
     * empty lines keep their place.
     */
    private List<FormattedCharSequence> previewLines() {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        for (String raw : draft) {
            List<FormattedCharSequence> wrapped = font.m_92923_(
                    translate ? RecipeTooltipText.resolve(raw) : Component.m_237113_(raw), 316);
            if (wrapped.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            } else {
                lines.addAll(wrapped);
            }
        }
        return lines;
    }

    /**
     * Runs update() on each frame so that button states follow the draft; the counter shows 0 when
     * the draft is empty.
     */
    void draw(GuiGraphics graphics) {
        update();
        graphics.m_280614_(font,
                Component.m_237113_((draft.isEmpty() ? 0 : index + 1) + "/" + draft.size() + " 行"), 180, 76, 0xFFB8C0C8,
                false);
        graphics.m_280509_(56, 96, 384, preview ? 168 : 144, 0xFF30363D);
        if (preview) {
            List<FormattedCharSequence> lines = previewLines();
            // Clamps again in case the number of wrapped lines has dropped since the last wheel
            // event.
            previewScroll = Math.min(previewScroll, Math.max(0, lines.size() - 7));
            for (int row = 0; row < 7 && previewScroll + row < lines.size(); row++) {
                graphics.m_280649_(font, lines.get(previewScroll + row), 62, 97 + row * 10, 0xFFFFFFFF, false);
            }
            graphics.m_280614_(font, Component.m_237113_("预览自动换行；在预览区滚轮翻页"), 56, 176, 0xFF8ED6FF, false);
        } else {
            for (int row = 0; row < 3 && scroll + row < draft.size(); row++) {
                int i = scroll + row;
                int y = 96 + row * 16;
                if (i == index) {
                    graphics.m_280509_(57, y, 383, y + 16, 0xFF5B4A28);
                }
                String line = (i + 1) + ". "
                        + (draft.get(i).isEmpty() ? "（空行）" : MachineNameFormatting.editable(draft.get(i)));
                // A row wider than 294 px is cut to 282 px plus "...", which keeps it clear of the
                // × column.
                if (font.m_92895_(line) > 294) {
                    line = font.m_92834_(line, 282) + "...";
                }
                graphics.m_280614_(font, Component.m_237113_(line), 62, y + 4, 0xFFFFFFFF, false);
                graphics.m_280614_(font, Component.m_237113_("×"), 370, y + 4, 0xFFFF5555, false);
            }
            graphics.m_280614_(font,
                    Component.m_237113_("选中一行输入文字；颜色 &a  粗体 &l  重置 &r"), 56, 176,
                    0xFF8ED6FF, false);
        }
        if (draft.isEmpty()) {
            graphics.m_280614_(font, Component.m_237113_("暂无说明，点击 + 行添加"), 62, 100, 0xFFB8C0C8,
                    false);
        }
        graphics.m_280614_(font,
                Component.m_237113_(translate
                        ? "有翻译键则翻译；无对应条目时显示原文"
                        : "与源版一致：JEI 催化剂悬停提示按原文显示"),
                56, 186, 0xFFB8C0C8, false);
    }
}
