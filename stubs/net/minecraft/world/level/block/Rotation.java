// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Rotation): quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** The direction turned by this rotation (vertical directions stay). */
    public Direction m_55954_(Direction direction) {
        if (direction.m_122434_() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.m_122427_();
            case CLOCKWISE_180 -> direction.m_122424_();
            case COUNTERCLOCKWISE_90 -> direction.m_122428_();
        };
    }

    /** A 0..n-1 rotation index (e.g. banner angle) turned by this rotation. */
    public int m_55949_(int value, int steps) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + steps / 4) % steps;
            case CLOCKWISE_180 -> (value + steps / 2) % steps;
            case COUNTERCLOCKWISE_90 -> (value + steps * 3 / 4) % steps;
        };
    }
}
