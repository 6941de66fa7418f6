// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.MenuScreens): the screen factory of each menu type,
// and the client side of the server's "open screen" message.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.NetworkHooks;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * The client side of the server's "open screen" message: the menu type's factory builds the client
     * menu from the extra data, it becomes the player's open menu, and its screen opens. Returns false
     * when no screen is bound to the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean openFromServer(NetworkHooks.OpenScreen message) {
        Minecraft minecraft = Minecraft.m_91087_();
        ScreenConstructor factory = SCREENS.get(message.type());
        if (factory == null || minecraft.f_91074_ == null) return false;
        Inventory inventory = minecraft.f_91074_.m_150109_();
        AbstractContainerMenu menu = message.createMenu(inventory);
        Screen screen = factory.m_96214_(menu, inventory, message.title());
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return true;
    }

    /** (U is bounded by Screen alone, so javac can infer it from an implicitly typed lambda.) */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
