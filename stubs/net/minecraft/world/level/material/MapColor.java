// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.MapColor): a block's colour on maps (there are no
// maps here, so only the constant the mod names).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283906_ = new MapColor();

    private MapColor() {}
}
