/*
 * Edits a machine's controller color and its factory flag. open copies the name, title, color and
 * flags from a JSON object into the panel, the hex box and preset swatches edit a draft color, and
 * save parses it and passes a Settings to the done callback. draw previews both controller kinds
 * tinted with the current color, and uses white while the text is not a full six-digit value. init
 * must run before open, since open writes into the hex box and factory button that init creates.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlocks;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class ControllerAppearancePanel {
    record Settings(int color, boolean factory){}
    /**
     * draftColor follows the hex box through its responder, so the typed value survives a re-init
     * that rebuilds the box.
     */
    private final List<AbstractWidget> widgets=new ArrayList<>();private EditBox hex;private Button factoryButton;private Font font;private boolean factory,registered,factoryRegistered;private String machine="",title="",error="";private String draftColor="FFFFFF";
    /**
     * Panel origin and size; X+W=380 and Y+H=240 give the far corner used by the background fill
     * in draw.
     */
    private static final int X=60,Y=24,W=320,H=216;

    void init(Font font,int left,int top,Consumer<AbstractWidget> adder,Consumer<Settings> done,Runnable cancel){
        // The filter allows an optional leading # and up to six hex digits, so partial input such
        // as "#5A" can be typed but is rejected later by parse.
        this.font=font;widgets.clear();hex=new EditBox(font,left+X+77,top+Y+40,100,20,Component.m_237113_("RGB 颜色"));hex.m_94199_(7);hex.m_94153_(s->s.matches("#?[0-9a-fA-F]{0,6}"));hex.m_94144_(draftColor);hex.m_94151_(value->draftColor=value);hex.m_257544_(Tooltip.m_257550_(Component.m_237113_("RGB 十六进制颜色，例如 #55AAFF；只染控制器外壳，保留正面图案\n普通和工厂控制器共用机器 color；不修改 GeckoLib 模型纹理")));widgets.add(hex);
        int[] presets={0xFFFFFF,0xB0B0B0,0x505050,0xE85D5D,0xF4A340,0xE9D75B,0x60B878,0x55AAFF,0x9E78D6,0xE280BD};
        // Each swatch writes its preset as six uppercase digits, e.g. 0x55AAFF becomes "55AAFF";
        // buttons sit 30 px apart, so the tenth starts at left+X+280.
        for(int i=0;i<presets.length;i++){int color=presets[i];widgets.add(Button.m_253074_(Component.m_237113_("■").m_130938_(style->style.m_178520_(color)),button->hex.m_94144_(String.format(Locale.ROOT,"%06X",color))).m_252987_(left+X+10+i*30,top+Y+68,28,20).m_253136_());}
        factoryButton=Button.m_253074_(Component.m_237119_(),b->{factory=!factory;updateFactory();}).m_252987_(left+X+10,top+Y+144,190,20).m_257505_(Tooltip.m_257550_(Component.m_237113_("保存 has-factory 配置；新增工厂控制器需要客户端和服务端一起重启\n关闭此项不会删除已注册的旧 ID 或已有方块\n全局默认启用工厂时，以全局注册设置为准"))).m_253136_();widgets.add(factoryButton);updateFactory();
        // error is cleared before parsing; if parse throws, done is not called and the message
        // stays until the next save or open.
        widgets.add(Button.m_253074_(Component.m_237113_("保存"),b->{try{error="";done.accept(new Settings(parse(),factory));}catch(IllegalArgumentException e){error="请输入六位十六进制 RGB 颜色";}}).m_252987_(left+X+174,top+Y+188,62,20).m_253136_());
        widgets.add(Button.m_253074_(Component.m_237113_("返回"),b->cancel.run()).m_252987_(left+X+244,top+Y+188,62,20).m_253136_());
        // All widgets start hidden until the caller calls setVisible(true, ...).
        widgets.forEach(adder);setVisible(false,false);
    }
    /**
     * Masking with 0xFFFFFF drops any alpha bits, so a stored 0xFF55AAFF shows as "55AAFF".
     */
    void open(JsonObject json){machine=json.get("name").getAsString();title=json.get("localizedName").getAsString();hex.m_94144_(String.format(Locale.ROOT,"%06X",json.get("color").getAsInt()&0xFFFFFF));factory=json.get("hasFactory").getAsBoolean();registered=json.get("controllerRegistered").getAsBoolean();factoryRegistered=json.get("factoryRegistered").getAsBoolean();error="";updateFactory();}
    private void updateFactory(){factoryButton.m_93666_(Component.m_237113_("独立工厂控制器："+(factory?"开启":"关闭")));}
    /**
     * Strips # and needs exactly six hex digits, so "#55AAFF" gives 0x55AAFF while "ABC" throws.
     */
    private int parse(){String value=hex.m_94155_().replace("#","");if(!value.matches("[0-9a-fA-F]{6}"))throw new IllegalArgumentException();return Integer.parseInt(value,16);}
    /**
     * While busy, widgets keep f_93624_ set but have f_93623_ cleared.
     */
    void setVisible(boolean visible,boolean busy){for(AbstractWidget widget:widgets){widget.f_93624_=visible;widget.f_93623_=visible&&!busy;}}
    void draw(GuiGraphics g,String status,boolean failed){
        g.m_280509_(0,0,440,260,0xD0101216);g.m_280509_(X,Y,380,240,0xFF242A31);
        g.m_280056_(font,"控制器外观",X+10,Y+9,0xFFFFFF,false);g.m_280056_(font,font.m_92834_(title,292),X+10,Y+24,0xB5C5D5,false);
        // The swatch spans from (250,64) to (368,84) and is drawn fully opaque by OR-ing in
        // 0xFF000000.
        g.m_280056_(font,"RGB 颜色",X+10,Y+46,0xDDDDDD,false);int color;try{color=parse();}catch(IllegalArgumentException e){color=0xFFFFFF;}g.m_280509_(X+190,Y+40,368,84,0xFF000000|color);
        drawController(g,false,136,Y+96,color); drawController(g,true,281,Y+96,color);
        g.m_280056_(font,"普通控制器",X+55,Y+132,0xDDDDDD,false);g.m_280056_(font,"工厂控制器",X+200,Y+132,0xDDDDDD,false);
        // The restart note appears when the normal controller isn't registered, or when the
        // factory is switched on without a registered factory ID.
        String note=!registered||(factory&&!factoryRegistered)?"新增控制器需重启客户端与服务端":"颜色保存后同步生效；注册 ID 保持不变";g.m_280056_(font,note,X+10,Y+169,0xD9C98E,false);
        // A local error takes priority over the caller's status; the text is green only when there
        // is no error and failed is false.
        String display=!error.isEmpty()?error:status;if(!display.isEmpty())g.m_280056_(font,font.m_92834_(display,150),X+10,Y+194,error.isEmpty()&&!failed?0x9BDEAA:0xFF8888,false);
    }
    /**
     * When no dedicated stack is found, the generic controller or factory block is used instead;
     * the color goes into the mmcPreviewColor tag, and the push and pop around the 2x scale keep
     * it from affecting later drawing.
     */
    private void drawController(GuiGraphics g,boolean factoryController,int x,int y,int color){ItemStack stack=DedicatedControllers.stack(machine,factoryController);if(stack.m_41619_())stack=new ItemStack(factoryController?(ItemLike)RegistryBlocks.blockFactoryController.get():(ItemLike)RegistryBlocks.blockController.get());stack.m_41784_().m_128405_("mmcPreviewColor",color);g.m_280168_().m_85836_();g.m_280168_().m_252880_(x,y,0);g.m_280168_().m_85841_(2,2,1);g.m_280480_(stack,0,0);g.m_280168_().m_85849_();}
}
