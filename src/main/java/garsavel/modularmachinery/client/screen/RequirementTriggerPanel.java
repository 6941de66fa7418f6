/*
 * Modal panel for the trigger settings of one requirement: a digits-only trigger tick field, where
 * blank means default, and a repeat toggle with three states. Every edit checks the pair by
 * merging it into an empty JsonObject through RequirementTriggerEditor.merge with the recipe
 * duration. Save is active only when that check reports no error, and it passes the tick (-1 when
 * blank) and the repeat state to accept.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.editor.RequirementTriggerEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class RequirementTriggerPanel {

    private final List<AbstractWidget> widgets = new ArrayList<>();

    private Font font;

    private EditBox tick;

    private Button repeatButton;

    private Button save;

    /**
     * 0 leaves the field out, 1 turns repeat off, and 2 turns it on, matching the mapping in open.
     */
    private int repeat;

    private int duration;

    private boolean visible;

    private boolean busy;

    /**
     * Reads the old box's text before it is replaced, so typed text survives a rebuild.
     */
    void init(Font font, int left, int top, Consumer<AbstractWidget> register, BiConsumer<Integer, Integer> accept,
            Runnable cancel) {
        String draft = tick == null ? "" : tick.m_94155_();
        this.font = font;
        widgets.clear();
        tick = new EditBox(font, left + 184, top + 64, 182, 18, Component.m_237113_("触发 tick"));
        tick.m_94199_(10);
        // Accepts digits only, up to ten of them, so "9999999999" can still be typed; parseInt
        // throws for it, and error() reports that.
        tick.m_94153_(value -> value.matches("[0-9]*"));
        tick.m_94144_(draft);
        tick.m_257771_(Component.m_237113_("留空恢复默认，0 为开工时"));
        widgets.add(tick);
        // Every edit runs the check again and updates the save button.
        tick.m_94151_(value -> update());
        repeatButton = Button.m_253074_(Component.m_237119_(), button -> {
            // Cycles the state 0 → 1 → 2 → 0.
            repeat = (repeat + 1) % 3;
            update();
        }).m_252987_(left + 74, top + 96, 292, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("""
                        只在同一触发 tick 再次处理时生效
                        例如失败回退后再次经过该 tick；不是每隔 N tick 执行""")))
                .m_253136_();
        widgets.add(repeatButton);
        widgets.add(Button.m_253074_(Component.m_237113_("恢复默认"), button -> {
            repeat = 0;
            tick.m_94144_("");
            update();
        }).m_252987_(left + 74, top + 222, 90, 20).m_253136_());
        save = Button.m_253074_(Component.m_237113_("保存"), button -> accept.accept(value(), repeat))
                .m_252987_(left + 228, top + 222, 66, 20).m_253136_();
        widgets.add(save);
        widgets.add(Button.m_253074_(Component.m_237113_("取消"), button -> cancel.run())
                .m_252987_(left + 300, top + 222, 66, 20).m_253136_());
        widgets.forEach(register);
        setVisible(visible, busy);
    }

    void open(JsonObject requirement, int duration) {
        this.duration = duration;
        // A missing triggerRepeatable gives 0, false gives 1 and true gives 2.
        repeat = !requirement.has("triggerRepeatable") ? 0
                : requirement.get("triggerRepeatable").getAsBoolean() ? 2 : 1;
        tick.m_94144_(requirement.has("triggerTime") ? requirement.get("triggerTime").getAsString() : "");
        setVisible(true, false);
    }

    /**
     * -1 stands for a blank field, meaning the default tick.
     */
    private int value() {
        return tick.m_94155_().isBlank() ? -1 : Integer.parseInt(tick.m_94155_());
    }

    /**
     * NumberFormatException comes from parsing a value outside the int range; other
     * IllegalArgumentExceptions carry merge's own message.
     */
    private String error() {
        try {
            RequirementTriggerEditor.merge(new JsonObject(), value(), repeat, duration);
            return null;
        } catch (NumberFormatException invalid) {
            return "触发 tick 须为 0～2147483647 的整数";
        } catch (IllegalArgumentException invalid) {
            return invalid.getMessage();
        }
    }

    private void update() {
        // Returns early until init has created both buttons.
        if (save == null || repeatButton == null) {
            return;
        }
        // Runs after the flags set by setVisible and overrides save's flag with the validation
        // result.
        save.f_93623_ = visible && !busy && error() == null;
        repeatButton.m_93666_(Component.m_237113_("重复触发：" + (repeat == 0 ? "默认（关闭，省略字段）"
                : repeat == 1 ? "关闭（只触发一次）" : "开启（允许再次经过时触发）")));
        save.m_93666_(Component.m_237113_(busy ? "保存中…" : "保存"));
    }

    void setVisible(boolean show, boolean pending) {
        visible = show;
        busy = pending;
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = show;
            widget.f_93623_ = show && !pending;
        }
        update();
    }

    void draw(GuiGraphics graphics, String status, boolean failed) {
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(58, 18, 382, 252, 0xFF252A31);
        graphics.m_280614_(font, Component.m_237113_("需求 · 触发设置"), 74, 29, 0xFFFFFF, false);
        graphics.m_280614_(font,
                Component.m_237113_("只设置一次性输入；配方时长 " + duration + " tick"), 74, 48, 0xFFB8C0C8, false);
        graphics.m_280614_(font, Component.m_237113_("触发 tick"), 74, 69, 0xFFFFFF, false);
        graphics.m_280614_(font,
                Component.m_237113_("正数：运行到该 tick 时扣料，缺料则等待"), 74, 132, 0xFFB8C0C8, false);
        graphics.m_280614_(font,
                Component.m_237113_("时间受时长修改器影响；0 或留空为开工扣料"), 74, 150, 0xFFB8C0C8, false);
        graphics.m_280614_(font,
                Component.m_237113_("重复仅指再次经过同一时刻，不是执行间隔"), 74, 168, 0xFFFFD36A, false);
        graphics.m_280614_(font, Component.m_237113_("持续需求与输出不在此编辑；取消不改文件"), 74, 186,
                0xFFB8C0C8, false);
        // A validation error takes priority over the status text and is drawn in red even when
        // failed is not set.
        String message = error() != null ? error()
                : status.isBlank() ? "保存立即重载；其他需求条件保持原样" : status;
        if (font.m_92895_(message) > 292) {
            message = font.m_92834_(message, 280) + "...";
        }
        graphics.m_280614_(font, Component.m_237113_(message), 74, 204,
                failed || error() != null ? 0xFFFF7777 : 0xFF8ED6FF, false);
    }
}
