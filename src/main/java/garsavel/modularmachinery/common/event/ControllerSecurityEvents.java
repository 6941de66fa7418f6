/*
 * Enforces controller ownership on block break and place while Config.enableSecuritySystem() is
 * true, and exempts players whose m_7500_ is true. Breaking compares the tile's stored owner UUID
 * with the breaker's profile id. Placing compares an "owner" UUID in the tag of the held
 * controller item with the placer's id. Any mismatch cancels the event.
 */
package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Controller ownership: only the owner can break an owned controller in survival, and a controller
 * item tagged with an owner can only be placed by that owner. Gated by {@link Config#enableSecuritySystem()}.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ControllerSecurityEvents {

    private ControllerSecurityEvents() {}

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!Config.enableSecuritySystem() || !(event.getState().m_60734_() instanceof BlockController)
                || event.getPlayer().m_7500_()) {
            return;
        }
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof TileController controller)) {
            return;
        }
        UUID owner = controller.getOwner();
        // A controller with no stored owner can be broken by anyone. Only a set owner that differs
        // from the player's profile id cancels the break.
        if (owner != null && !owner.equals(event.getPlayer().m_36316_().getId())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!Config.enableSecuritySystem() || !(event.getEntity() instanceof Player player)
                || player.m_7500_() || !(event.getPlacedBlock().m_60734_() instanceof BlockController)) {
            return;
        }
        ItemStack held = findControllerStack(player);
        // An item with no tag (m_41782_ false) places freely, as does a tag without an "owner"
        // entry.
        if (held.m_41619_() || !held.m_41782_()) {
            return;
        }
        CompoundTag tag = held.m_41783_();
        if (tag.m_128403_("owner") && !tag.m_128342_("owner").equals(player.m_36316_().getId())) {
            event.setCanceled(true);
        }
    }

    private static ItemStack findControllerStack(Player player) {
        ItemStack main = player.m_21205_();
        // The main hand is checked before the off hand, so when both hold controllers the
        // main-hand tag decides. If neither hand holds one, the empty stack returned lets onPlace
        // allow the placement.
        if (main.m_41720_() instanceof BlockItem bi && bi.m_40614_() instanceof BlockController) {
            return main;
        }
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof BlockItem bi && bi.m_40614_() instanceof BlockController) {
            return off;
        }
        return ItemStack.f_41583_;
    }
}
