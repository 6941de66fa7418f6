// Stand-in for Minecraft 1.20.1 (net.minecraft.sounds.SoundEvents): the game's sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_12447_ = register("block.stone.place");
    public static final SoundEvent f_11778_ = register("item.bucket.empty");

    private SoundEvents() {}

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return Registry.m_122965_(BuiltInRegistries.f_256894_, location, SoundEvent.m_262824_(location));
    }
}
