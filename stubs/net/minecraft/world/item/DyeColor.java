// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.DyeColor): the sixteen dye colours.
package net.minecraft.world.item;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int m_41060_() { return ordinal(); }
    public String m_41065_() { return name().toLowerCase(Locale.ROOT); }
    @Override public String m_7912_() { return m_41065_(); }

    /** The colour of that id (white when out of range). */
    public static DyeColor m_41053_(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }
}
