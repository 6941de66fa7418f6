// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.SoundType): a block's sound set (held by name only).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override public String toString() { return "SoundType{" + name + "}"; }
}
