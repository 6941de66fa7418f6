// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.TooltipFlag): whether a tooltip shows advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    boolean m_7050_();
}
