// Stand-in for Minecraft 1.20.1 (net.minecraft.util.FormattedCharSequence): text handed out one styled
// code point at a time (what the font draws). The sequences made here print as their plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = m_13714_("", Style.f_131099_);

    boolean m_13731_(FormattedCharSink sink);

    /** The plain text of any sequence. */
    default String text() {
        StringBuilder b = new StringBuilder();
        m_13731_((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }

    static FormattedCharSequence m_13714_(String text, Style style) { return new Styled(text, style); }

    /** A run of text in one style. */
    record Styled(String text, Style style) implements FormattedCharSequence {
        @Override public boolean m_13731_(FormattedCharSink sink) {
            for (int i = 0, n = 0; i < text.length(); n++) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(n, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        }
        @Override public String toString() { return text; }
    }
}
