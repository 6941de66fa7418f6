// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Style): a text colour and format flags.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;

/**
 * Holds only a colour and format flags; the game's style also has click and hover events,
 * insertion text and a font.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Style m_178520_(int rgb) { return new Style(rgb, formats); }

    /** Applies a colour, a format flag (bold, italic, ...), or (RESET) clears everything. */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        if (f.m_126665_() != null) return m_178520_(f.m_126665_());
        Set<ChatFormatting> more = EnumSet.noneOf(ChatFormatting.class);
        more.addAll(formats);
        more.add(f);
        return new Style(color, more);
    }

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color) && s.formats.equals(formats); }
    @Override public int hashCode() { return Objects.hash(color, formats); }
    @Override public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", formats=" + formats + "}";
    }
}
