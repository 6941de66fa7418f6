/*
 * Modal panel that picks one of three batch-scaling policies for a requirement and hands the
 * chosen number to the accept callback on save, while cancel runs its own callback. A policy
 * button sets selected and reruns setVisible, which makes the chosen button inactive so it stands
 * out. While a save is pending (busy), every control is inactive and the save label changes.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.editor.RequirementBatchEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class RequirementBatchPanel {

    private final List<AbstractWidget> widgets = new ArrayList<>();

    private final List<Button> policies = new ArrayList<>();

    private Font font;

    private Button save;

    private int selected;

    private boolean visible;

    private boolean busy;

    /**
     * A rebuild keeps selected, visible and busy from before, so the rebuilt panel shows the same
     * state.
     */
    void init(Font font, int left, int top, Consumer<AbstractWidget> register, Consumer<Integer> accept,
            Runnable cancel) {
        this.font = font;
        widgets.clear();
        policies.clear();
        for (int i = 0; i < 3; i++) {
            // Button i reports policy i. The labels are found by matching i against DEFAULT and
            // FOLLOW, and any other value gets the third label.
            int value = i;
            String label = switch (i) {
                case RequirementBatchEditor.DEFAULT -> "恢复默认：随批量放大（省略字段）";
                case RequirementBatchEditor.FOLLOW -> "随批量放大：每份加工各算一份";
                default -> "不随批量放大：整批只算一份";
            };
            Button option = Button.m_253074_(Component.m_237113_(label), button -> {
                selected = value;
                setVisible(visible, busy);
            }).m_252987_(left + 74, top + 76 + i * 28, 292, 22).m_253136_();
            policies.add(option);
            widgets.add(option);
        }
        save = Button.m_253074_(Component.m_237113_("保存"), button -> accept.accept(selected))
                .m_252987_(left + 228, top + 222, 66, 20).m_253136_();
        widgets.add(save);
        widgets.add(Button.m_253074_(Component.m_237113_("取消"), button -> cancel.run())
                .m_252987_(left + 300, top + 222, 66, 20).m_253136_());
        widgets.forEach(register);
        setVisible(visible, busy);
    }

    /**
     * Shows the panel, not busy, with the given policy selected.
     */
    void open(int policy) {
        selected = policy;
        setVisible(true, false);
    }

    void setVisible(boolean show, boolean pending) {
        visible = show;
        busy = pending;
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = show;
            widget.f_93623_ = show && !pending;
        }
        // Runs after the loop above and overrides its flag, so the selected policy's button is
        // always inactive.
        for (int i = 0; i < policies.size(); i++) {
            policies.get(i).f_93623_ = show && !pending && selected != i;
        }
        save.m_93666_(Component.m_237113_(pending ? "保存中…" : "保存"));
    }

    /**
     * Dims a 440 by 260 area and then draws the panel. A non-blank status replaces the default
     * hint, is cut to 280 px plus "..." when wider than 292, and is drawn in red when failed is
     * set.
     */
    void draw(GuiGraphics graphics, String status, boolean failed) {
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(58, 18, 382, 252, 0xFF252A31);
        graphics.m_280614_(font, Component.m_237113_("需求 · 批量设置"), 74, 29, 0xFFFFFF, false);
        graphics.m_280614_(font,
                Component.m_237113_("只影响选中需求；不改变机器倍率或线程数"), 74, 48, 0xFFB8C0C8, false);
        graphics.m_280614_(font,
                Component.m_237113_("当前选择：" + (selected == RequirementBatchEditor.DEFAULT ? "恢复默认"
                        : selected == RequirementBatchEditor.FOLLOW ? "随批量放大"
                        : "整批只算一份")), 74, 64, 0xFFFFD36A, false);
        graphics.m_280614_(font,
                Component.m_237113_("例：需求 2 个、批量 4 → 消耗或产出 8 个"), 74, 164, 0xFFB8C0C8,
                false);
        graphics.m_280614_(font,
                Component.m_237113_("选择不放大时仍为 2 个；FE/t、mB/t 同理"), 74, 180, 0xFFB8C0C8,
                false);
        String hint = status.isBlank() ? "保存立即重载；取消不改文件，保留其他条件" : status;
        if (font.m_92895_(hint) > 292) {
            hint = font.m_92834_(hint, 280) + "...";
        }
        graphics.m_280614_(font, Component.m_237113_(hint), 74, 203, failed ? 0xFFFF7777 : 0xFF8ED6FF,
                false);
    }
}
