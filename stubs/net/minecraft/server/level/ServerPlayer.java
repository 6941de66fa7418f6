// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayer): a player on the server, with its game mode, permission level and menu syncing.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** How the launcher syncs a player's menus to the client (none until it installs one). */
    private static Function<ServerPlayer, ContainerSynchronizer> synchronizerHook = player -> null;

    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        m_143399_(f_36095_);
    }

    public static void setSynchronizerHook(Function<ServerPlayer, ContainerSynchronizer> hook) { synchronizerHook = hook; }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** Binds a freshly opened menu to this player's client (slot and data syncing). */
    public void m_143399_(AbstractContainerMenu menu) {
        ContainerSynchronizer synchronizer = synchronizerHook.apply(this);
        if (synchronizer != null) menu.m_150416_(synchronizer);
    }

    @Override public boolean m_7500_() { return f_8941_.m_9295_(); }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == net.minecraft.world.level.GameType.SPECTATOR; }

    /** Whether the server grants at least that permission level (operators have 4). */
    @Override public boolean m_20310_(int level) { return f_8924_ != null && f_8924_.m_129944_(m_36316_()) >= level; }
}
