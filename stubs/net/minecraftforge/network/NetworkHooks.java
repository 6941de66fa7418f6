// Stand-in for Forge (net.minecraftforge.network.NetworkHooks): opens a menu on the server and tells the player's client.
package net.minecraftforge.network;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    private static final AtomicInteger CONTAINER_COUNTER = new AtomicInteger();

    /** The client-bound "open screen" message: the client builds its menu with {@link #createMenu} and shows the type's screen. */
    public record OpenScreen(MenuType<?> type, int windowId, Component title, byte[] extraData) {
        public AbstractContainerMenu createMenu(Inventory inventory) {
            return (AbstractContainerMenu) type.create(windowId, inventory, new FriendlyByteBuf(Unpooled.wrappedBuffer(extraData)));
        }
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /**
     * Closes the player's open menu, creates the new one on the server, queues the opening (with
     * the written extra data) for the player's client, then makes it the player's menu, whose
     * first sync follows the opening.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) return;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int windowId = CONTAINER_COUNTER.updateAndGet(i -> i % 100 + 1);
        ByteBuf raw = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(raw));
        byte[] extra = ByteBufUtil.getBytes(raw);
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        NetworkQueues.queueToClient(p -> p == player, new OpenScreen(menu.m_6772_(), windowId, provider.m_5446_(), extra));
        player.f_36096_ = menu;
        player.m_143399_(menu);
    }
}
