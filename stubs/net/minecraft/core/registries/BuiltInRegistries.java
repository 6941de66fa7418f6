// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): the game's registries
// (blocks, items and fluids default to air / air / empty). Forge's registries are views over these.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * This holds only eight registries, in a plain map, and never freezes them; Minecraft's holds many
 * more and freezes them after bootstrap.
 */
public final class BuiltInRegistries {
    /** Every registry by its key's id, in game order. */
    public static final Map<ResourceLocation, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final Registry<net.minecraft.world.level.block.Block> f_256975_ = make(Registries.f_256747_, "air");
    public static final Registry<net.minecraft.world.level.material.Fluid> f_257020_ = make(Registries.f_256808_, "empty");
    public static final Registry<net.minecraft.world.item.Item> f_257033_ = make(Registries.f_256913_, "air");
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> f_257049_ = make(Registries.f_256922_, null);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> f_256818_ = make(Registries.f_256798_, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> f_279662_ = make(Registries.f_279569_, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> f_256990_ = make(Registries.f_256954_, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> f_256894_ = make(Registries.f_256840_, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId) {
        Registry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : new ResourceLocation(defaultId));
        REGISTRIES.put(key.m_135782_(), registry);
        return registry;
    }
}
