/*
 * Builds a three-page modal panel for editing one recipe's advanced options: priority and three
 * on/off policies on page 0, a factory thread name and limit on page 1, and extra tooltips on page
 * 2, which are handled by RecipeTooltipPanel. init creates the widgets and passes each one to the
 * register callback. open loads an Options value and shows the panel, and drawing and input
 * routing then follow the current page. The three policies are kept in boolean fields that their
 * buttons flip. The numbers and the thread name stay as text until value() parses them into an
 * Options and checks them with RecipeOptionsEditor.validateThreads. The apply button passes that
 * result to the accept callback, and it is enabled only while error() returns null.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;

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

final class RecipeOptionsPanel {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Font font;
    private EditBox priority;
    private EditBox threadName;
    private EditBox maxThreads;
    private Button cancelPolicy;
    private Button batchPolicy;
    private Button jeiPolicy;
    private Button generalTab;
    private Button threadsTab;
    private Button tooltipsTab;
    private Button apply;
    private final RecipeTooltipPanel tooltips = new RecipeTooltipPanel();
    private boolean cancel;
    private boolean parallelized = true;
    private boolean loadJEI = true;
    private boolean visible;
    /**
     * 0 is the general page, 1 the thread page and 2 the tooltips page. The tab buttons set it,
     * and open resets it to 0.
     */
    private int page;

    void init(Font font, int left, int top, Consumer<AbstractWidget> register,
              Consumer<RecipeOptionsEditor.Options> accept, Runnable back) {
        // Text from any boxes built by an earlier init is captured before they are replaced, so
        // re-running init keeps unsaved input. On the first call the defaults "0", "" and "-1"
        // apply.
        String draft = priority == null ? "0" : priority.m_94155_();
        String threadDraft = threadName == null ? "" : threadName.m_94155_();
        String limitDraft = maxThreads == null ? "-1" : maxThreads.m_94155_();
        this.font = font;
        widgets.clear();
        generalTab = Button.m_253074_(Component.m_237113_("加工与显示"), b -> {
            page = 0;
            update();
        }).m_252987_(left + 56, top + 36, 104, 20).m_253136_();
        widgets.add(generalTab);
        threadsTab = Button.m_253074_(Component.m_237113_("工厂线程"), b -> {
            page = 1;
            update();
        }).m_252987_(left + 168, top + 36, 104, 20).m_253136_();
        widgets.add(threadsTab);
        tooltipsTab = Button.m_253074_(Component.m_237113_("附加说明"), b -> {
            page = 2;
            update();
        }).m_252987_(left + 280, top + 36, 104, 20).m_253136_();
        widgets.add(tooltipsTab);
        priority = new EditBox(font, left + 202, top + 70, 182, 18, Component.m_237113_("配方优先级"));
        // Eleven characters fit -2147483648, the longest int text. The filter below still accepts
        // "-" or an empty string; both fail Integer.parseInt, and error() reports them.
        priority.m_94199_(11);
        priority.m_94153_(value -> value.matches("-?[0-9]*"));
        priority.m_94144_(draft);
        priority.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "有符号 32 位整数，默认 0\n数值越小越先尝试，例如 -10 先于 0，0 先于 10\n同优先级仍按引擎原有规则排序")));
        widgets.add(priority);
        // This box sits at the same position as priority. update() never enables both, because
        // priority belongs to page 0 and this box to page 1.
        threadName = new EditBox(font, left + 202, top + 70, 182, 18, Component.m_237113_("工厂线程名称"));
        // The limit is at least the draft's length, so a carried-over name longer than 256
        // characters is placed back whole.
        threadName.m_94199_(Math.max(256, threadDraft.length()));
        threadName.m_94144_(threadDraft);
        threadName.m_257771_(Component.m_237113_("留空：不限线程名称"));
        threadName.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "对应 threadName，仅限制工厂开工\n留空：不限名称；否则精确匹配核心线程，区分大小写和空格\n核心线程仍须先在机器脚本中声明，配方列表限制也继续生效\n这里只绑定配方，不会新建线程；普通控制器不受影响")));
        widgets.add(threadName);
        maxThreads = new EditBox(font, left + 202, top + 102, 182, 18, Component.m_237113_("配方线程上限"));
        maxThreads.m_94199_(11);
        // This uses the same integer filter as priority. A value such as 99999999999 passes it but
        // overflows int, so error() shows the thread-limit message and apply stays disabled.
        maxThreads.m_94153_(value -> value.matches("-?[0-9]*"));
        maxThreads.m_94144_(limitDraft);
        maxThreads.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "对应配方 maxThreads，不是机器总线程数，也不是批量倍率\n" +
                        "-1：默认，不额外限制；0：禁止本配方在工厂开工（含核心线程）\n" +
                        "正数：上限；当前同一配方仍最多占一个线程，填大于 1 不会重复开工\n" +
                        "只影响新的开工，不中断已付款的加工；普通控制器不受影响")));
        widgets.add(maxThreads);
        // The button starts with an empty label; update() writes the on/off text from the current
        // field value.
        cancelPolicy = Button.m_253074_(Component.m_237119_(), b -> {
            cancel = !cancel;
            update();
        }).m_252987_(left + 56, top + 102, 328, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "对应源版 cancelIfPerTickFails\n" +
                        "开启：持续资源处理失败会取消本次加工，已消耗的输入不返还\n" +
                        "关闭：暂停等待供应或空间恢复；默认关闭"))).m_253136_();
        widgets.add(cancelPolicy);
        batchPolicy = Button.m_253074_(Component.m_237119_(), b -> {
            parallelized = !parallelized;
            update();
        }).m_252987_(left + 56, top + 130, 328, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "对应源版 parallelized，默认开启\n" +
                        "开启：可使用机器与并行控制器的批量倍率，实际数量仍受资源限制\n" +
                        "关闭：此配方每次只加工一份，普通控制器和工厂线程均适用\n" +
                        "不改变机器倍率，也不影响其他配方；不改变线程数量"))).m_253136_();
        widgets.add(batchPolicy);
        jeiPolicy = Button.m_253074_(Component.m_237119_(), b -> {
            loadJEI = !loadJEI;
            update();
        }).m_252987_(left + 56, top + 158, 328, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "对应源版 loadJEI，默认开启\n" +
                        "关闭后仅隐藏本配方的 JEI 页面，机器仍能加工，编辑器中仍可修改\n" +
                        "保存后同步刷新已连接客户端；未安装 JEI 时也可保存\n" +
                        "不隐藏机器蓝图或结构预览，共用文件会影响所有机器变体"))).m_253136_();
        widgets.add(jeiPolicy);
        // The lambda reads value() only when clicked, so it gets the form as it is at that moment.
        apply = Button.m_253074_(Component.m_237113_("应用"), b -> accept.accept(value()))
                .m_252987_(left + 246, top + 222, 66, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "应用到本地草稿，随后在配方窗口保存\n共用文件时会影响所有关联机器的配方"))).m_253136_();
        widgets.add(apply);
        widgets.add(Button.m_253074_(Component.m_237113_("取消"), b -> back.run())
                .m_252987_(left + 318, top + 222, 66, 20).m_253136_());
        // Only this panel's own list is registered here. The tooltip panel registers its widgets
        // through the same callback on the next line.
        widgets.forEach(register);
        tooltips.init(font, left, top, register);
        // This applies the stored visibility to the freshly built widgets. Without it, a rebuild
        // while hidden would leave the new widgets showing.
        setVisible(visible);
    }

    void open(RecipeOptionsEditor.Options options) {
        priority.m_94144_(Integer.toString(options.priority()));
        cancel = options.cancel();
        parallelized = options.parallelized();
        loadJEI = options.loadJEI();
        page = 0;
        tooltips.open(options.tooltips());
        // The limit is raised before the name is set, so a name longer than 256 characters is not
        // cut.
        threadName.m_94199_(Math.max(256, options.threadName().length()));
        threadName.m_94144_(options.threadName());
        maxThreads.m_94144_(Integer.toString(options.maxThreads()));
        setVisible(true);
    }

    /**
     * A NumberFormatException from parsing, or an exception from validateThreads, propagates to
     * the caller. error() turns these exceptions into messages, and apply is only enabled when
     * none occurs.
     */
    private RecipeOptionsEditor.Options value() {
        RecipeOptionsEditor.Options result = new RecipeOptionsEditor.Options(
                Integer.parseInt(priority.m_94155_()), cancel,
                threadName.m_94155_(), Integer.parseInt(maxThreads.m_94155_()),
                parallelized, loadJEI, tooltips.value());
        RecipeOptionsEditor.validateThreads(result.threadName(), result.maxThreads());
        return result;
    }

    /**
     * Returns null when the form is valid, otherwise the message drawn in red. Priority is parsed
     * first so that its failure gets its own message, ahead of the thread checks inside value().
     */
    private String error() {
        try {
            Integer.parseInt(priority.m_94155_());
        } catch (NumberFormatException e) {
            return "优先级须为 32 位整数（默认 0）";
        }
        try {
            value();
            return tooltips.error();
        } catch (NumberFormatException e) {
            return "线程上限须为 -1～2147483647 的整数";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private void update() {
        // A tab is enabled only when it is not the current page. For example, on page 1 only the
        // general and tooltips tabs respond.
        generalTab.f_93623_ = visible && page != 0;
        threadsTab.f_93623_ = visible && page != 1;
        tooltipsTab.f_93623_ = visible && page != 2;
        for (AbstractWidget widget : List.of(priority, cancelPolicy, batchPolicy, jeiPolicy)) {
            widget.f_93624_ = visible && page == 0;
            widget.f_93623_ = widget.f_93624_;
        }
        for (EditBox widget : List.of(threadName, maxThreads)) {
            widget.f_93624_ = visible && page == 1;
            widget.f_93623_ = widget.f_93624_;
        }
        tooltips.setVisible(visible && page == 2);
        cancelPolicy.m_93666_(Component.m_237113_("每 tick 处理失败时取消："
                + (cancel ? "开启" : "关闭（暂停等待）")));
        batchPolicy.m_93666_(Component.m_237113_("允许批量加工："
                + (parallelized ? "开启" : "关闭（每次一份）")));
        jeiPolicy.m_93666_(Component.m_237113_("在 JEI 中显示配方："
                + (loadJEI ? "开启" : "关闭（仍可加工）")));
        // error() runs on every update, and draw() calls update() each frame, so apply turns on
        // and off as the user types.
        apply.f_93623_ = visible && error() == null;
    }

    /**
     * Every widget first gets both flags set to show, and update() then narrows them by page.
     * Hiding also disables the tabs and apply, because each of those checks visible.
     */
    void setVisible(boolean show) {
        visible = show;
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = show;
            widget.f_93623_ = show;
        }
        update();
    }

    boolean click(int x, int y) {
        // Clicks are forwarded only on page 2. It returns true when the tooltip panel consumed the
        // click, so the caller can stop handling it.
        return page == 2 && tooltips.click(x, y);
    }

    void scroll(int x, int y, double delta) {
        if (page == 2) {
            tooltips.scroll(x, y, delta);
        }
    }

    boolean escape() {
        // Escape is consumed only when page 2 is showing and the tooltip panel takes it. Otherwise
        // false lets the caller handle escape itself.
        return page == 2 && tooltips.escape();
    }

    void draw(GuiGraphics graphics) {
        // Refreshing first makes the labels, page flags and apply state match what this frame
        // draws.
        update();
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(40, 8, 400, 252, 0xff252a31);
        graphics.m_280614_(font, Component.m_237113_("配方 · 高级设置（悬停查看说明）"), 56, 18, 0xffffff, false);
        if (page == 2) {
            tooltips.draw(graphics);
        } else if (page == 1) {
            graphics.m_280614_(font, Component.m_237113_("工厂线程名称"), 56, 75, 0xffffff, false);
            graphics.m_280614_(font, Component.m_237113_("配方线程上限"), 56, 107, 0xffffff, false);
            graphics.m_280614_(font,
                    Component.m_237113_("仅工厂：-1 默认，0 禁用，正数为上限"),
                    56, 134, 0xff8ed6ff, false);
            graphics.m_280614_(font,
                    Component.m_237113_("名称需精确匹配已声明的核心线程"),
                    56, 154, 0xffb8c0c8, false);
            graphics.m_280614_(font,
                    Component.m_237113_("同配方仍限一个线程；批量开关在加工页"),
                    56, 174, 0xffb8c0c8, false);
        } else {
            graphics.m_280614_(font, Component.m_237113_("优先级（小值优先）"), 56, 75, 0xffffff, false);
            graphics.m_280614_(font, Component.m_237113_("以上选项仅作用于本配方"), 56, 186,
                    0xff8ed6ff, false);
        }
        // The bottom line shows either the save hint in grey or the current error in red, and it
        // is recomputed every frame.
        String error = error();
        graphics.m_280614_(font, Component.m_237113_(error == null
                        ? "应用后返回，配方窗口保存才写入文件" : error),
                56, 202, error == null ? 0xffb8c0c8 : 0xffff7777, false);
    }
}
