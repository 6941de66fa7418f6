/*
 * Registers the block entity types for the input and output ME gas buses and the menu type for
 * their screen, and handles right-click use of a bus. register attaches both deferred registers to
 * an event bus, create picks the input or output type, and open either applies a memory card or
 * opens the menu.
 */
package garsavel.modularmachinery.integration.appmek;

import appeng.api.implementations.items.IMemoryCard;
import appeng.api.implementations.items.MemoryCardMessages;

import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GasBusRegistration {
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmachinery");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "modularmachinery");

    /**
     * Each new bus receives its own type's supplier, which resolves because the factory lambda
     * only runs after registration has filled the field; the valid block is looked up in
     * RegistryMEBlocks under the same key.
     */
    public static final RegistryObject<BlockEntityType<MEGasBus>> INPUT = TYPES.register("blockmegasinputbus", () ->
            BlockEntityType.Builder.m_155273_((pos, state) -> new MEGasBus(GasBusRegistration.INPUT, pos, state, true), RegistryMEBlocks.all().get("blockmegasinputbus").get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<MEGasBus>> OUTPUT = TYPES.register("blockmegasoutputbus", () ->
            BlockEntityType.Builder.m_155273_((pos, state) -> new MEGasBus(GasBusRegistration.OUTPUT, pos, state, false), RegistryMEBlocks.all().get("blockmegasoutputbus").get()).m_58966_(null));
    /**
     * The client menu is rebuilt from the extra data alone: a position first, then the input flag,
     * in the same order open writes them, so changing one side without the other misreads the
     * buffer.
     */
    public static final RegistryObject<MenuType<MenuMEGasBus>> MENU = MENUS.register("me_gas_bus",
            () -> IForgeMenuType.create((id, inventory, data) -> new MenuMEGasBus(id, inventory, data.m_130135_(), data.readBoolean())));

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
        MENUS.register(bus);
    }

    public static BlockEntity create(final BlockPos pos, final BlockState state, final boolean input) {
        return input ? INPUT.get().m_155264_(pos, state) : OUTPUT.get().m_155264_(pos, state);
    }

    public static void open(final Level level, final BlockPos pos, final Player player, final InteractionHand hand) {
        // Only the server acts, and only when the block entity at pos is an MEGasBus; otherwise
        // the call does nothing.
        if (!(player instanceof ServerPlayer server) || !(level.m_7702_(pos) instanceof final MEGasBus bus)) return;
        final ItemStack stack = player.m_21120_(hand);
        // A held memory card takes priority over the screen: one branch saves this bus's
        // configured gases under its block's name, the other loads them only when the card's
        // stored name equals that name, and every card branch returns without opening the menu.
        if (stack.m_41720_() instanceof final IMemoryCard card) {
            final String name = bus.m_58900_().m_60734_().m_7705_();
            if (player.m_6144_()) {
                card.setMemoryCardContents(stack, name, bus.downloadSettings());
            } else if (name.equals(card.getSettingsName(stack))) {
                bus.uploadSettings(card.getData(stack));
                card.notifyUser(player, MemoryCardMessages.SETTINGS_LOADED);
            } else card.notifyUser(player, MemoryCardMessages.INVALID_MACHINE);
            return;
        }
        // The server menu wraps the live bus, while the client receives only the position and flag
        // written below.
        NetworkHooks.openScreen(server, new SimpleMenuProvider((id, inventory, ignored) -> MenuMEGasBus.forBus(id, inventory, bus),
                bus.m_58900_().m_60734_().m_49954_()), data -> {
            data.m_130064_(pos);
            data.writeBoolean(bus.isInput());
        });
    }
}
