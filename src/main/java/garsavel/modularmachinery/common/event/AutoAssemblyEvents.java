/*
 * Handles clicks on a controller with a blueprint or the configured assembler item, and turns an
 * assembler request into a server-side assembly. On the side where f_46443_ is true,
 * onRightClickBlock sends PktAutoAssemblyRequest with the position and a pattern size.
 * processAssemblyRequest takes those values on the server, re-checks everything and starts a
 * MachineAssembly. Queued assemblies advance in onPlayerTick, and onLogout clears a player's
 * assemblies and cooldown entry.
 */
package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.common.assembly.MachineAssembly;
import garsavel.modularmachinery.common.assembly.MachineAssemblyManager;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controller interaction for auto-assembly. Right-clicking a controller (not sneaking) with a blueprint
 * puts one blueprint into the controller's blueprint slot; with the configured assembler item the client
 * sends an assembly request. Survival players get a queued assembly, creative players an instant one.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AutoAssemblyEvents {

    /**
     * Maps a player's profile id to the m_46467_ time of their last accepted request. The map is
     * static and shared by every player, holds one entry per player id, and is emptied per player
     * only at logout.
     */
    private static final Map<UUID, Long> REQUEST_COOLDOWNS = new HashMap<>();

    private AutoAssemblyEvents() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks are handled, and only when m_6144_ is false. ControllerInteraction
        // handles the opposite case, so the two handlers split controller clicks by that flag.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().m_6144_()) {
            return;
        }
        Level world = event.getLevel();
        BlockPos pos = event.getPos();
        if (!(world.m_8055_(pos).m_60734_() instanceof BlockController)) {
            return;
        }
        if (!(world.m_7702_(pos) instanceof TileController controller)) {
            return;
        }

        ItemStack s = event.getItemStack();
        boolean isAssemblyItem = s.m_41720_() instanceof ItemBlueprint;
        boolean isConfiguredAssembler = s.m_150930_(Config.autoAssemblyItem());
        if (!isAssemblyItem && !isConfiguredAssembler) {
            return;
        }
        // The event is cancelled on both sides before any side check, so the click is consumed
        // even when the blueprint slot is already full and nothing gets inserted.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Blueprints are inserted on the server; the assembler item sends a request from the client.
        if (isAssemblyItem) {
            if (world instanceof ServerLevel && event.getEntity() instanceof ServerPlayer player) {
                if (controller.getBlueprintInventory().getStackInSlot(0).m_41619_()) {
                    // A one-item copy goes into the slot. Creative players keep their held stack
                    // unchanged, and so does anyone whose blueprint the slot refused.
                    ItemStack inserted = s.m_255036_(1);
                    if (controller.getBlueprintInventory().insertItem(0, inserted, false).m_41619_() && !player.m_7500_()) {
                        s.m_41774_(1);
                    }
                }
            }
            return;
        }
        if (world.f_46443_) {
            // The pattern size stays 0 unless the structure preview is rendering at exactly this
            // controller. For example, a preview shown at another position still sends 0.
            int patternSize = 0;
            if (StructurePreviewHelper.getRenderPos() != null && pos.equals(StructurePreviewHelper.getRenderPos())) {
                patternSize = StructurePreviewHelper.getDynamicPatternSize();
            }
            ModularmachineryNetwork.PktAutoAssemblyRequest.send(pos, patternSize);
        }
    }

    // Queues a SURVIVAL assembly, or for creative players does an instant assembly.
    // A per-player cooldown rejects spam.
    public static void processAssemblyRequest(ServerLevel world, ServerPlayer player, BlockPos pos,
                                              int dynamicPatternSize) {
        // The click-side checks are repeated here against server state, plus a reach limit.
        // m_20275_ is measured to the block centre (each coordinate plus 0.5), and a value above
        // 64 rejects the request without a message.
        if (player.m_6144_() || player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64d) {
            return;
        }
        if (!(world.m_8055_(pos).m_60734_() instanceof BlockController)
                || !(world.m_7702_(pos) instanceof TileController controller)) {
            return;
        }
        if (!player.m_21205_().m_150930_(Config.autoAssemblyItem())) {
            return;
        }

        long time = world.m_46467_();
        Long lastRequest = REQUEST_COOLDOWNS.get(player.m_36316_().getId());
        // A request under 20 m_46467_ units after the last accepted one is refused. With the last
        // at 100, a request at 115 gives 15 and is refused, while one at 120 gives 20 and passes.
        // A refused request leaves the stored time unchanged.
        if (lastRequest != null && time - lastRequest < 20) {
            player.m_5661_(
                    Component.m_237115_("message.assembly.tip.too_quickly"), false);
            return;
        }
        // The time is stored before the duplicate and machine checks. A request that then fails
        // with already_assembly or no_machine still starts a new cooldown.
        REQUEST_COOLDOWNS.put(player.m_36316_().getId(), time);

        if (MachineAssemblyManager.contains(world, pos)) {
            player.m_5661_(
                    Component.m_237115_("message.assembly.tip.already_assembly"), false);
            return;
        }

        ItemStack blueprintStack = controller.getBlueprintInventory().getStackInSlot(0);
        // getAssociatedMachine runs on whatever slot 0 holds, even an empty stack. Only an empty
        // slot replaces its result with the machine named on the controller, so a blueprint takes
        // priority over the stored name.
        DynamicMachine machine = ItemBlueprint.getAssociatedMachine(blueprintStack);
        if (blueprintStack.m_41619_()) {
            machine = MachineReloadListener.getLoader().findByName(controller.getMachineName());
        }
        if (machine == null) {
            player.m_5661_(
                    Component.m_237115_("message.assembly.tip.no_machine"), false);
            return;
        }

        Direction facing = world.m_8055_(pos).m_61138_(BlockController.FACING)
                ? world.m_8055_(pos).m_61143_(BlockController.FACING) : Direction.NORTH;
        MachineAssembly assembly =
                MachineAssembly.start(world, pos, player, machine, facing, MachineReloadListener.getLoader(),
                        dynamicPatternSize, player.m_7500_());
        // A null from MachineAssembly.start ends the request silently. m_7500_ is passed to start
        // and also picks the path: assembleCreative runs at once, while otherwise the assembly is
        // registered with MachineAssemblyManager under this level and position.
        if (assembly != null) {
            if (player.m_7500_()) {
                assembly.assembleCreative();
            } else {
                MachineAssemblyManager.add(world, pos, assembly);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Assemblies advance once per player tick, only in the END phase, and never where f_46443_
        // is true, the flag that makes onRightClickBlock send requests.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (event.player instanceof ServerPlayer sp) {
            MachineAssemblyManager.tick(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            MachineAssemblyManager.removePlayer(sp);
            // Dropping the cooldown entry means a player who logs back in can request again
            // immediately.
            REQUEST_COOLDOWNS.remove(sp.m_36316_().getId());
        }
    }
}
