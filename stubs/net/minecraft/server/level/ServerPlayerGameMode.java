// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayerGameMode): a server player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() { return gameModeForPlayer; }
    public boolean m_9295_() { return gameModeForPlayer.m_46407_(); }

    /** Switches the mode (and the abilities it grants); false when it already was that mode. */
    public boolean m_143473_(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        f_9245_.m_150110_().f_35937_ = type.m_46407_();
        f_9245_.m_150110_().f_35936_ = type.m_46407_() || type == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35938_ = !type.m_46409_();
        return true;
    }

    /**
     * The player uses the held stack on a block: Forge's RightClickBlock may cancel; the block's use
     * runs first (unless sneaking with an item whose use does not reach the block), then the stack's useOn.
     * The launcher runs it for each side's player on that side's level (the client's use, then the server's).
     */
    public static InteractionResult useItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        boolean bypass = player.m_6144_() && !(reachesBlock(player.m_21205_(), level, pos, player) && reachesBlock(player.m_21206_(), level, pos, player));
        if (!bypass) {
            BlockState state = level.m_8055_(pos);
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        return stack.m_41661_(new UseOnContext(player, hand, hit));
    }

    /** An empty hand, or an item whose sneaking use still reaches the block (Forge's doesSneakBypassUse). */
    private static boolean reachesBlock(ItemStack stack, Level level, BlockPos pos, Player player) {
        return stack.m_41619_() || stack.m_41720_().doesSneakBypassUse(stack, level, pos, player);
    }

    /**
     * The player breaks the block: Forge's BreakEvent may cancel it; the block is removed, and outside
     * creative it drops its loot when the held tool may harvest it.
     */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9245_.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || gameModeForPlayer.m_46409_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = state.m_60734_();
        boolean removed = level.m_7471_(pos, false);
        if (gameModeForPlayer.m_46407_()) return removed;
        ItemStack tool = f_9245_.m_21205_();
        boolean canHarvest = !state.m_60834_() || tool.m_41735_(state);
        if (removed && canHarvest) block.m_6240_(level, f_9245_, pos, state, blockEntity, tool.m_41777_());
        return removed;
    }
}
