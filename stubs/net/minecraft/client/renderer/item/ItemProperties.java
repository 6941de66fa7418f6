// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.item.ItemProperties): where item model predicates are
// registered; no item model is drawn, so nothing reads a predicate and none is kept.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction function) {
    }
}
