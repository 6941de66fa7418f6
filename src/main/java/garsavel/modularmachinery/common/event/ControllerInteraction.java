/*
 * Forms or re-forms a machine at a controller, on the server, for a main-hand click with an empty
 * hand and m_6144_ true. The stored machine name is tried first. Only if it resolves to nothing
 * are blueprint-free machines tried through MachineFormation.tryForm, and the first to form has
 * its registry name written back to the controller. A final tryForm with the chosen machine alone
 * sets the controller's formed flag and sends the result to the player's chat.
 */
package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineFormation;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sneak-right-click a controller with an empty main hand to (re)form the machine:
 * if a machine name is set on it, try that machine; otherwise scan every registered
 * machine that needs no blueprint and take the first that forms.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ControllerInteraction {

    private ControllerInteraction() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof BlockController)) {
            return;
        }
        if (!(level.m_7702_(pos) instanceof TileController controller)) {
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // The held item must be empty (m_41619_) and m_6144_ must be true, the reverse of
        // AutoAssemblyEvents, which ignores clicks where m_6144_ is true.
        if (!event.getEntity().m_21205_().m_41619_() || !event.getEntity().m_6144_()) {
            return;
        }

        MachineLoader loader = MachineReloadListener.getLoader();
        DynamicMachine machine = loader.findByName(controller.getMachineName());
        Direction facing = state.m_61138_(BlockController.FACING)
                ? state.m_61143_(BlockController.FACING) : Direction.NORTH;
        if (machine == null) {
            // Candidates are tried in loader.all() order and the loop stops at the first that
            // forms. If two blueprint-free machines both fit, only the earlier one is chosen and
            // named.
            for (DynamicMachine candidate : loader.all()) {
                if (candidate.isRequiresBlueprint()) {
                    continue;
                }
                if (MachineFormation.tryForm(level, pos, facing, candidate, loader).formed()) {
                    machine = candidate;
                    controller.setMachineName(machine.getRegistryName());
                    event.getEntity().m_5661_(
                                        Component.m_237110_(
                        "message.modularmachinery.structure_detected",
                        machine.getLocalizedName()),
                        false);
                    break;
                }
            }
        }

        // A scan hit is formed a second time here, and only this attempt decides the formed flag
        // and the messages.
        MachineFormation.Attempt attempt = MachineFormation.tryForm(level, pos, facing, machine, loader);
        if (attempt.formed()) {
            controller.setFormed(true);
            event.getEntity().m_5661_(
                                Component.m_237110_("message.modularmachinery.machine_formed",
                    attempt.machine().getLocalizedName(), attempt.boundCount()),
                false);
        } else {
            // A failed attempt clears the formed flag even on a controller that was formed before.
            // Each report line follows the failure message, indented by two spaces.
            controller.setFormed(false);
            event.getEntity().m_5661_(
                                Component.m_237115_("gui.modularmachinery.controller.did_not_form"),
                false);
            for (String line : attempt.report()) {
                event.getEntity().m_5661_(Component.m_237113_("  " + line), false);
            }
        }
        // When the attempt did not form, whether the click is cancelled depends on m_6144_ alone.
        if (attempt.formed() || event.getEntity().m_6144_()) {
            event.setCanceled(true);
        }
    }
}
