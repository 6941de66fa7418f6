// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.MutableComponent): a component that can be
// appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = new ArrayList<>(siblings);
        this.style = style;
    }

    public static MutableComponent m_237204_(ComponentContents contents) { return new MutableComponent(contents, List.of(), Style.f_131099_); }

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public Style m_7383_() { return style; }

    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131157_(format)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    /**
     * Style and siblings follow as plain comma-separated parts here. The game's text puts them
     * inside square brackets after the contents, as style=... and siblings=[...].
     */
    @Override public String toString() {
        return contents + (style.equals(Style.f_131099_) ? "" : ", style=" + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings);
    }
}
