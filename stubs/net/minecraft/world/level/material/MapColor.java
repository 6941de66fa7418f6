// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.MapColor): a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283906_ = new MapColor(6, 10987431);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
