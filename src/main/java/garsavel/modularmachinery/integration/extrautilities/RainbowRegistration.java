/*
 * Registers the rainbow provider's block entity type under the modularmagic namespace through a
 * deferred register. register(bus) must attach it to the mod event bus before registration runs.
 * The factory lambda reads PROVIDER.get() only when a block entity is built, so the type is
 * resolved after registration rather than while the field is being initialised.
 */
package garsavel.modularmachinery.integration.extrautilities;

import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RainbowRegistration {
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmagic");

    public static final RegistryObject<BlockEntityType<TileRainbowProvider>> PROVIDER =
            TYPES.register("blockrainbowprovider", () -> BlockEntityType.Builder.m_155273_(
                    (pos, state) -> new TileRainbowProvider(RainbowRegistration.PROVIDER.get(), pos, state), RegistryModularMagicBlocks.blockRainbowProvider.get()).m_58966_(null));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
