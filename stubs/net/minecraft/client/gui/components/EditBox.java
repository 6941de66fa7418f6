// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.EditBox): a text field holding its value, cursor,
// length limit, filter, responder and hint; typing, Backspace/Delete and cursor keys edit it while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue: kept when the filter accepts it, cut to the length limit */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            if (responder != null) responder.accept(value);
        }
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** setHint */
    public void m_257771_(Component hint) { this.hint = hint; }

    /** insertText at the cursor */
    public void m_94164_(String text) {
        String inserted = value.substring(0, cursor) + text + value.substring(cursor);
        // An insert that would pass the length limit is dropped whole here; the game cuts it down
        // to the room left.
        if (inserted.length() > maxLength) return;
        if (!filter.test(inserted)) return;
        value = inserted;
        cursor += text.length();
        if (responder != null) responder.accept(value);
    }

    private void delete(int from, int to) {
        String deleted = value.substring(0, from) + value.substring(to);
        if (!filter.test(deleted)) return;
        value = deleted;
        cursor = from;
        if (responder != null) responder.accept(value);
    }

    /** canConsumeInput: visible, focused and editable */
    public boolean m_94204_() { return f_93624_ && m_93696_() && f_93623_; }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_() || character < ' ' || character == 127 || character == '\u00a7') return false;
        m_94164_(String.valueOf(character));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        // Only these six keys work here; the game also handles selection, word jumps, select-all,
        // copy, cut and paste.
        switch (keyCode) {
            case 259 -> { if (cursor > 0) delete(cursor - 1, cursor); }
            case 261 -> { if (cursor < value.length()) delete(cursor, cursor + 1); }
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_ || !m_5755_(mouseX, mouseY)) return false;
        m_93692_(true);
        // The cursor always goes to the end here; the game puts it at the clicked character.
        cursor = value.length();
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        // Unlike the game, no border, background or cursor is drawn here.
        if (!value.isEmpty()) graphics.m_280056_(font, value, m_252754_() + 4, textY, 0xE0E0E0, true);
        else if (hint != null && !m_93696_()) graphics.m_280614_(font, hint, m_252754_() + 4, textY, 0x808080, false);
    }
}
