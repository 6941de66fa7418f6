// Stand-in for Flux Networks' block registry (sonar.fluxnetworks.register.RegistryBlocks): plug and point, with their
// block entity types.
package sonar.fluxnetworks.register;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import sonar.fluxnetworks.common.block.FluxPlugBlock;
import sonar.fluxnetworks.common.block.FluxPointBlock;
import sonar.fluxnetworks.common.device.TileFluxPlug;
import sonar.fluxnetworks.common.device.TileFluxPoint;

/**
 * Registers only the plug and point blocks and their block entity types, while Flux Networks also
 * registers its controller and storage blocks.
 */
public final class RegistryBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "fluxnetworks");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "fluxnetworks");

    public static final RegistryObject<Block> FLUX_PLUG = BLOCKS.register("flux_plug", FluxPlugBlock::new);
    public static final RegistryObject<Block> FLUX_POINT = BLOCKS.register("flux_point", FluxPointBlock::new);
    public static final RegistryObject<BlockEntityType<TileFluxPlug>> FLUX_PLUG_ENTITY = BLOCK_ENTITIES.register("flux_plug",
            () -> BlockEntityType.Builder.m_155273_(TileFluxPlug::new, new Block[]{FLUX_PLUG.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileFluxPoint>> FLUX_POINT_ENTITY = BLOCK_ENTITIES.register("flux_point",
            () -> BlockEntityType.Builder.m_155273_(TileFluxPoint::new, new Block[]{FLUX_POINT.get()}).m_58966_(null));

    private RegistryBlocks() {
    }
}
