// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.dimension.DimensionType): a dimension's height range and whether it has sky light.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    /** The overworld: y -64 up to 320, with sky light. */
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true);

    private final int minY;
    private final int height;
    private final boolean hasSkyLight;

    public DimensionType(int minY, int height, boolean hasSkyLight) {
        this.minY = minY;
        this.height = height;
        this.hasSkyLight = hasSkyLight;
    }

    public int minY() { return minY; }
    public int height() { return height; }
    public boolean f_223549_() { return hasSkyLight; }
}
