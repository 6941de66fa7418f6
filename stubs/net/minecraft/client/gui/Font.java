// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.Font): a fixed 6-pixel advance per character (formatting
// codes take none), word wrapping by that width; no glyphs are drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width of a plain string */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else if (!Character.isLowSurrogate(text.charAt(i))) width += ADVANCE;
        }
        return width;
    }

    /** width of a text */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** width of a line */
    public int m_92724_(FormattedCharSequence line) {
        return m_92895_(line.text());
    }

    /** plainSubstrByWidth: the longest prefix no wider than maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** split: wraps at spaces (or inside a word too long for a line) and at line breaks */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String fit = m_92834_(rest, Math.max(maxWidth, ADVANCE));
                if (fit.length() < rest.length()) {
                    int space = fit.lastIndexOf(' ');
                    if (space > 0) fit = fit.substring(0, space);
                }
                lines.add(line(fit));
                rest = rest.substring(fit.length());
                if (rest.startsWith(" ")) rest = rest.substring(1);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** A line of plain text. */
    static FormattedCharSequence line(String text) {
        return FormattedCharSequence.m_13714_(text, net.minecraft.network.chat.Style.f_131099_);
    }
}
