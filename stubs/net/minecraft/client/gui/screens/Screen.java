// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Screen): a screen with a title, size, widgets and a
// focused child; input goes to the children as in the game (a click focuses the child that used it).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class Screen implements GuiEventListener {
    /** title */
    protected final Component f_96539_;
    /** width, height */
    public int f_96543_, f_96544_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean selfFocused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): clears the widgets and builds them again */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        focused = null;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {}

    /** getTitle */
    public Component m_96636_() { return f_96539_; }

    /** children: the widgets and other input listeners, in order */
    public List<? extends GuiEventListener> m_6702_() { return children; }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** render: the widgets */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: draws nothing */
    public void m_280273_(GuiGraphics graphics) {}

    /** tick */
    public void m_86600_() {}

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** removed */
    public void m_7861_() {}

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** getFocused */
    public GuiEventListener m_7222_() { return focused; }

    /** setFocused(child) */
    public void m_7522_(GuiEventListener child) {
        if (focused != null && focused != child) focused.m_93692_(false);
        if (child != null) child.m_93692_(true);
        focused = child;
    }

    /** setDragging */
    public void m_7897_(boolean dragging) { this.dragging = dragging; }

    @Override
    public void m_93692_(boolean focused) { this.selfFocused = focused; }

    @Override
    public boolean m_93696_() { return selfFocused; }

    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) if (child.m_5755_(mouseX, mouseY)) return child;
        return null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    /** keyPressed: Escape closes the screen, other keys go to the focused child */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike the game, Escape always closes here with no shouldCloseOnEsc check, and Tab or
        // arrow keys that no child uses do not move focus.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        return focused != null && focused.m_5534_(character, modifiers);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        // On macOS the game reads the Super keys (343, 347) instead; here Control counts on every
        // system.
        return InputConstants.isKeyDown(341) || InputConstants.isKeyDown(345);
    }

    /** hasAltDown */
    public static boolean m_96639_() {
        return InputConstants.isKeyDown(342) || InputConstants.isKeyDown(346);
    }

    /** getTooltipFromItem */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        // The Minecraft argument is ignored and the tooltip flag is fixed here; the game uses the
        // given client's player and its advanced-tooltips option.
        return stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.f_256752_);
    }
}
