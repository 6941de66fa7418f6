/*
 * Wraps a RecipeTooltipPanel in a modal editor for catalyst tooltip lines. init builds the apply
 * and cancel buttons and the line editor, open loads a list of lines and shows the panel, and draw
 * paints the overlay each frame. Apply passes lines.value() to the done callback, cancel runs the
 * cancel action, and click, scroll and escape go straight to the line editor. init must run before
 * open or setVisible, since both touch the buttons it creates.
 */
package garsavel.modularmachinery.client.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class CatalystTooltipPanel {
    private final RecipeTooltipPanel lines = new RecipeTooltipPanel(false);
    private Font font;
    private Button apply, cancel;
    /**
     * Kept across init so that rebuilt buttons get the same state back through
     * setVisible(visible).
     */
    private boolean visible;

    void init(Font font, int left, int top, Consumer<AbstractWidget> adder, Consumer<List<String>> done, Runnable cancelAction) {
        this.font = font;
        apply = Button.m_253074_(Component.m_237113_("应用"), button -> done.accept(lines.value()))
                .m_252987_(left+246,top+222,66,20).m_257505_(Tooltip.m_257550_(Component.m_237113_("应用到催化剂草稿；返回后点击保存才写入服务器"))).m_253136_();
        cancel = Button.m_253074_(Component.m_237113_("取消"), button -> cancelAction.run()).m_252987_(left+318,top+222,66,20).m_253136_();
        adder.accept(apply); adder.accept(cancel); lines.init(font,left,top,adder); setVisible(visible);
    }
    void open(List<String> source){lines.open(source);setVisible(true);}
    void setVisible(boolean visible){
        this.visible=visible;lines.setVisible(visible);apply.f_93624_=cancel.f_93624_=visible;
        // Apply is only enabled while the editor reports no error, so invalid lines never reach
        // done.
        cancel.f_93623_=visible;apply.f_93623_=visible&&lines.error()==null;
    }
    boolean click(int x,int y){return lines.click(x,y);} void scroll(int x,int y,double delta){lines.scroll(x,y,delta);} boolean escape(){return lines.escape();}
    void draw(GuiGraphics g){
        // Rechecked every frame because the error can change while typing, without setVisible
        // being called.
        String error=lines.error();apply.f_93623_=visible&&error==null;
        g.m_280509_(0,0,440,260,0x99000000);g.m_280509_(40,8,400,252,0xFF252A31);
        g.m_280614_(font,Component.m_237113_("催化剂 · 提示文字"),56,18,0xFFFFFF,false);
        g.m_280614_(font,Component.m_237113_("显示于 JEI 催化剂悬停信息；不会改变催化效果"),56,40,0xFFB8C0C8,false);
        lines.draw(g);
        g.m_280614_(font,Component.m_237113_(error==null?"应用只改草稿；催化剂窗口保存后才生效":error),56,202,error==null?0xFFB8C0C8:0xFFFF7777,false);
    }
}
