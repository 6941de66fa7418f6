/*
 * Registers two block entity types in the "modularmagic" namespace, both producing
 * TileAuraProvider: one tied to the aura input block with the flag true, and one tied to the
 * output block with the flag false. register must hand the deferred register to the event bus
 * before INPUT or OUTPUT can be resolved. After that, create builds a provider of either kind, and
 * inspect reports a provider's stored aura to a player.
 */
package garsavel.modularmachinery.integration.naturesaura;

import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AuraRegistration {

    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmagic");
    /**
     * The factory lambda reads INPUT.get() only when a block entity is actually built, so it can
     * refer to its own holder; this works only after registration has filled that holder.
     */
    public static final RegistryObject<BlockEntityType<TileAuraProvider>> INPUT = TYPES.register("blockauraproviderinput", () ->
            BlockEntityType.Builder.m_155273_((pos, state) -> new TileAuraProvider(AuraRegistration.INPUT.get(), pos, state, true),
                    (Block) RegistryModularMagicBlocks.blockAuraProviderInput.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileAuraProvider>> OUTPUT = TYPES.register("blockauraprovideroutput", () ->
            BlockEntityType.Builder.m_155273_((pos, state) -> new TileAuraProvider(AuraRegistration.OUTPUT.get(), pos, state, false),
                    (Block) RegistryModularMagicBlocks.blockAuraProviderOutput.get()).m_58966_(null));

    /**
     * Must be called once during mod setup, before anything calls get() on INPUT or OUTPUT;
     * otherwise create and the type factories have nothing to resolve.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * The input flag picks the registered type, and that type then builds a fresh TileAuraProvider
     * at the given position and state.
     */
    public static BlockEntity create(BlockPos pos, BlockState state, boolean input) {
        return (input ? INPUT : OUTPUT).get().m_155264_(pos, state);
    }

    /**
     * Does nothing when the block entity at pos is missing or is not an aura provider. Otherwise
     * it sends a translated message carrying the aura type's name and the provider's current
     * amount.
     */
    public static void inspect(Level level, BlockPos pos, Player player) {
        if (level.m_7702_(pos) instanceof TileAuraProvider tile) {
            player.m_5661_(Component.m_237110_("message.modularmachinery.aura.stored", tile.auraType().getName().toString(), tile.amount()), true);
        }
    }
}
