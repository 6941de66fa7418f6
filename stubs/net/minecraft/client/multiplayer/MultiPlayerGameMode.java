// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): slot clicks and menu closes of
// the client, applied to the client menu and handed to the server through the link the launcher installs.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** What reaches the server's menu of the same container id. */
    public interface ServerLink {
        void click(int containerId, int slotId, int button, ClickType type);

        void close(int containerId);
    }

    private ServerLink server;

    public void setServerLink(ServerLink server) {
        this.server = server;
    }

    /** handleInventoryMouseClick: predicted on the client menu, then done on the server's */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != containerId) return;
        menu.m_150399_(slotId, button, type, player);
        if (server != null) server.click(containerId, slotId, button, type);
    }

    /** The client closed the menu of that container id. */
    public void closeContainer(int containerId) {
        if (server != null) server.close(containerId);
    }
}
