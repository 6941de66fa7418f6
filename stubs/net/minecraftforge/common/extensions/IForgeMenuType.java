// Stand-in for Forge (net.minecraftforge.common.extensions.IForgeMenuType): menu types whose menus read extra opening data.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** MenuType implements this; its create runs the IContainerFactory the type was made with. */
public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.f_244377_);
    }

    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);
}
