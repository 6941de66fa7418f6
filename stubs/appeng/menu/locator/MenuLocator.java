// Stand-in for AE2 (appeng.menu.locator.MenuLocator): finds a menu's host again, on either side.
package appeng.menu.locator;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface MenuLocator {
    @Nullable
    <T> T locate(Player player, Class<T> hostInterface);

    void writeToPacket(FriendlyByteBuf buf);
}
