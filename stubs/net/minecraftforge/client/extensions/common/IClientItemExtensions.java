// Stand-in for Forge 1.20.1 (net.minecraftforge.client.extensions.common.IClientItemExtensions): how an item renders
// on the client; no item of this process has its own, so every item uses the shared renderer.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};
    BlockEntityWithoutLevelRenderer SHARED_RENDERER = new BlockEntityWithoutLevelRenderer();

    static IClientItemExtensions of(ItemStack stack) {
        return DEFAULT;
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return SHARED_RENDERER;
    }
}
