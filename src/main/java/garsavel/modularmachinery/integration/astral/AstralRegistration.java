/*
 * Registers three block entity types (starlight input, starlight output and constellation
 * provider) in a deferred register under the "modularmagic" namespace, and holds the helpers that
 * blocks call for them. register(bus) must attach that register to a bus before any of the
 * RegistryObject fields can be resolved. create picks one of the three types by an int code,
 * unlink drops a player's linking session and every link of a starlight provider, and inspect
 * reports a tile's state to the player. For an output tile, inspect can first cycle its attuned
 * constellation.
 */
package garsavel.modularmachinery.integration.astral;

import garsavel.astralsorcery.common.auxiliary.link.IItemLinkingTool;
import garsavel.astralsorcery.common.auxiliary.link.LinkHandler;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AstralRegistration {
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES,
                    "modularmagic");
    /**
     * The factory lambda reads INPUT.get() inside its own initializer. This works because the
     * lambda body runs only when a block entity is built, by which time the field is assigned and
     * the type is registered. OUTPUT and CONSTELLATION follow the same pattern.
     */
    public static final RegistryObject<BlockEntityType<TileStarlightProvider.Input>> INPUT =
            TYPES.register("blockstarlightproviderinput",
                    () -> BlockEntityType.Builder
                            .m_155273_((p, s) -> new TileStarlightProvider.Input(AstralRegistration.INPUT.get(), p, s),
                                    new Block[]{RegistryModularMagicBlocks.blockStarlightProviderInput.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileStarlightProvider.Output>> OUTPUT =
            TYPES.register("blockstarlightprovideroutput",
                    () -> BlockEntityType.Builder
                            .m_155273_((p, s) -> new TileStarlightProvider.Output(AstralRegistration.OUTPUT.get(), p, s),
                                    new Block[]{RegistryModularMagicBlocks.blockStarlightProviderOutput.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileConstellationProvider>> CONSTELLATION =
            TYPES.register("blockconstellationprovider",
                    () -> BlockEntityType.Builder
                            .m_155273_((p, s) -> new TileConstellationProvider(AstralRegistration.CONSTELLATION.get(), p, s),
                                    new Block[]{RegistryModularMagicBlocks.blockConstellationProvider.get()}).m_58966_(null));

    /**
     * Must be called once with the bus that fires registry events. Until that happens, the get()
     * calls in create and in the factories have nothing registered to return.
     */
    public static void register(final IEventBus bus) {
        TYPES.register(bus);
    }

    public static boolean isLinkingTool(final ItemStack stack) {
        return stack.m_41720_() instanceof IItemLinkingTool;
    }

    public static void unlink(final Level world, final BlockPos pos, final Player player) {
        // The session is cleared even when the position holds no starlight provider, so clicking
        // any block ends a pending link.
        LinkHandler.clearSession(player.m_20148_());
        if (world.m_7702_(pos) instanceof TileStarlightProvider tile) {
            for (BlockPos linked : tile.getLinkedPositions()) tile.tryUnlink(player, linked);
            // The message is sent only after a provider was found and its links were removed.
            player.m_5661_(Component.m_237115_("message.modularmachinery.starlight.unlinked"), true);
        }
    }

    public static BlockEntity create(final BlockPos pos, final BlockState state, final int type) {
        // Code 0 maps to INPUT and 1 maps to OUTPUT. Any other value, such as 2, 7 or -1, falls
        // through to CONSTELLATION.
        BlockEntityType<?> entityType = type == 0 ? INPUT.get() : type == 1 ? OUTPUT.get() : CONSTELLATION.get();
        return entityType.m_155264_(pos, state);
    }

    /**
     * Nothing is reported for tiles of any other class. The two checks on the output are exclusive
     * branches, so a tile matches at most one message.
     */
    public static void inspect(final Level world, final BlockPos pos, final Player player) {
        BlockEntity tile = world.m_7702_(pos);
        if (tile instanceof TileStarlightProvider.Input input) {
            player.m_5661_(Component.m_237110_(
                    "message.modularmachinery.starlight.input", new Object[]{input.stored()}), true);
        } else if (tile instanceof TileStarlightProvider.Output output) {
            // The constellation is cycled only when both player checks pass. Cycling happens
            // before the message is built, so the message shows the new attunement.
            if (player.m_6144_() && player.m_21205_().m_41619_()) {
                output.cycleConstellation();
            }
            // String.valueOf turns a null constellation key into the text "null" instead of
            // failing.
            player.m_5661_(Component.m_237110_("message.modularmachinery.starlight.output",
                    new Object[]{output.getStarlightProduction(), String.valueOf(output.getAttunedConstellationKey())}), true);
        } else if (tile instanceof TileConstellationProvider provider) {
            player.m_5661_(Component.m_237110_(
                    "message.modularmachinery.constellation.active", new Object[]{provider.activeNames()}), true);
        }
    }
}
