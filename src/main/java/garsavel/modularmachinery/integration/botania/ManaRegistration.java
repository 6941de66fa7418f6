/*
 * Registers the block entity types for the mana provider input and output blocks under the
 * modularmagic namespace through a deferred register, which the mod's event bus must receive
 * through register before either type can be used. create builds a block entity of the input or
 * output type, and describe sends a player the stored and maximum mana of the provider at a
 * position.
 */
package garsavel.modularmachinery.integration.botania;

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

/** Registers the Botania mana provider block entity types. */
public final class ManaRegistration {
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmagic");

    /**
     * The constructor lambda calls INPUT.get() only when a tile is built, after registration has
     * filled the registry object, so referring to the field inside its own initializer works.
     */
    public static final RegistryObject<BlockEntityType<TileManaProvider>> INPUT =
            TYPES.register("blockmanaproviderinput", () -> BlockEntityType.Builder
                    .m_155273_((p, s) -> new TileManaProvider(ManaRegistration.INPUT.get(), p, s),
                            new Block[]{RegistryModularMagicBlocks.blockManaProviderInput.get()})
                    .m_58966_(null));

    public static final RegistryObject<BlockEntityType<TileManaProvider.Output>> OUTPUT =
            TYPES.register("blockmanaprovideroutput", () -> BlockEntityType.Builder
                    .m_155273_((p, s) -> new TileManaProvider.Output(ManaRegistration.OUTPUT.get(), p, s),
                            new Block[]{RegistryModularMagicBlocks.blockManaProviderOutput.get()})
                    .m_58966_(null));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * A true flag builds from INPUT and false from OUTPUT, so both types must be registered before
     * this is called.
     */
    public static BlockEntity create(BlockPos pos, BlockState state, boolean input) {
        return input ? INPUT.get().m_155264_(pos, state) : OUTPUT.get().m_155264_(pos, state);
    }

    public static void describe(Level world, BlockPos pos, Player player) {
        // If the block entity at the position is not a TileManaProvider, nothing is sent.
        if (world.m_7702_(pos) instanceof TileManaProvider provider) {
            player.m_5661_(Component.m_237110_("message.modularmachinery.mana.stored",
                    provider.getCurrentMana(), provider.capacity()), true);
        }
    }
}
