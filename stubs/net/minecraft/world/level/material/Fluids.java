// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.Fluids): the vanilla fluids, registered under their real ids.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Registers only empty, water and lava, while Minecraft also registers flowing water and flowing
 * lava.
 */
public class Fluids {
    public static final Fluid f_76191_ = register("empty", false, () -> Items.f_41852_);
    public static final Fluid f_76193_ = register("water", true, () -> Items.f_42447_);
    public static final Fluid f_76195_ = register("lava", true, () -> Items.f_42448_);

    private static Fluid register(String id, boolean source, Supplier<Item> bucket) {
        return Registry.m_122961_(BuiltInRegistries.f_257020_, id, new Fluid(source, bucket) {});
    }
}
