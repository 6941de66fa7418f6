// Stand-in for AE2 (appeng.menu.implementations.PatternProviderMenu): AE2's own menu of a pattern provider's pattern slots.
package appeng.menu.implementations;

import appeng.api.inventories.InternalInventory;
import appeng.core.AppEngStandIn;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.locator.MenuLocator;
import appeng.menu.locator.MenuLocators;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only pattern and player slots; AE2's pattern provider menu also syncs settings such as
 * blocking mode.
 */
public class PatternProviderMenu extends AEBaseMenu {
    public static final int PATTERN_COLUMNS = 9;

    public PatternProviderMenu(int id, Inventory playerInventory, @Nullable PatternProviderLogicHost host) {
        super(AppEngStandIn.PATTERN_PROVIDER_MENU.get(), id, playerInventory, host == null ? null : host.getBlockEntity());
        InternalInventory patterns = host == null ? new AppEngInternalInventory(36) : host.getLogic().getPatternInv();
        for (int i = 0; i < patterns.size(); i++) {
            addSlot(new SlotItemHandler(patterns.toItemHandler(), i, 8 + 18 * (i % PATTERN_COLUMNS), 18 + 18 * (i / PATTERN_COLUMNS)),
                    SlotSemantics.ENCODED_PATTERN);
        }
        int playerY = 18 + 18 * ((patterns.size() + PATTERN_COLUMNS - 1) / PATTERN_COLUMNS) + 14;
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(playerInventory, 9 + i, 8 + 18 * (i % 9), playerY + 18 * (i / 9)), SlotSemantics.PLAYER_INVENTORY);
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(playerInventory, i, 8 + 18 * i, playerY + 58), SlotSemantics.PLAYER_HOTBAR);
        }
    }

    /** Client side: the host is found again from the locator sent with the open request. */
    public static PatternProviderMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        return new PatternProviderMenu(id, playerInventory,
                MenuLocators.readFromPacket(buf).locate(playerInventory.f_35978_, PatternProviderLogicHost.class));
    }

    public static void open(Player player, MenuLocator locator) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        PatternProviderLogicHost host = locator.locate(player, PatternProviderLogicHost.class);
        if (host == null) return;
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> new PatternProviderMenu(id, inv, host), Component.m_237115_("gui.ae2.PatternProvider")),
                locator::writeToPacket);
    }
}
