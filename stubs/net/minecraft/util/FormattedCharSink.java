// Stand-in for Minecraft 1.20.1 (net.minecraft.util.FormattedCharSink): receives styled code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop. */
    boolean m_6411_(int index, Style style, int codePoint);
}
