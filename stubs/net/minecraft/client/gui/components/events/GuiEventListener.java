// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events.GuiEventListener): input handlers, each
// answering whether it used the event.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked */
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseReleased */
    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /** mouseScrolled */
    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    default boolean m_5534_(char character, int modifiers) { return false; }

    /** isMouseOver */
    default boolean m_5755_(double mouseX, double mouseY) { return false; }

    /** setFocused */
    void m_93692_(boolean focused);

    /** isFocused */
    boolean m_93696_();
}
