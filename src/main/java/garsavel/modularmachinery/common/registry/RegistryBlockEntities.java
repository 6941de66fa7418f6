/*
 * Declares the mod's block entity types and ties each one to the block or blocks that may hold it.
 * Every entry is a supplier on one deferred register in the "modularmachinery" namespace, so no
 * type is built until that register fires. At that point each supplier pulls its block from
 * RegistryBlocks, whose block registry fires before the block entity registry. Most types accept a
 * single block, while the two controller types take a block set that DedicatedControllers builds
 * from the base controller block.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileEnergyInputHatch;
import garsavel.modularmachinery.common.tiles.TileEnergyOutputHatch;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileFluidInputHatch;
import garsavel.modularmachinery.common.tiles.TileFluidOutputHatch;
import garsavel.modularmachinery.common.tiles.TileItemInputBus;
import garsavel.modularmachinery.common.tiles.TileItemOutputBus;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.tiles.TileUpgradeBus;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryBlockEntities {

    /**
     * Suppliers on this register only run once it is attached to the mod event bus and the block
     * entity registry fires, so calling get() on any field here before then has nothing to return.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmachinery");

    /**
     * The block set comes from DedicatedControllers.validBlocks with false and the plain
     * controller block, so this one type also covers whatever extra blocks that call returns
     * alongside the base controller.
     */
    public static final RegistryObject<BlockEntityType<TileController>> CONTROLLER = BLOCK_ENTITIES.register("blockcontroller", () ->
        BlockEntityType.Builder.m_155273_(TileController::new, DedicatedControllers.validBlocks(false, RegistryBlocks.blockController.get()))
        .m_58966_(null));
    /**
     * Each bus and hatch entry reuses its block's id from RegistryBlocks and binds its tile
     * constructor to that one block, so a tile of this type is only made for that block.
     */
    public static final RegistryObject<BlockEntityType<TileItemInputBus>> ITEM_INPUT_BUS = BLOCK_ENTITIES.register("blockinputbus", () -> BlockEntityType.Builder.m_155273_(TileItemInputBus::new, RegistryBlocks.itemInputBus.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileItemOutputBus>> ITEM_OUTPUT_BUS = BLOCK_ENTITIES.register("blockoutputbus", () -> BlockEntityType.Builder.m_155273_(TileItemOutputBus::new, RegistryBlocks.itemOutputBus.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileFluidInputHatch>> FLUID_INPUT_HATCH = BLOCK_ENTITIES.register("blockfluidinputhatch", () -> BlockEntityType.Builder.m_155273_(TileFluidInputHatch::new, RegistryBlocks.fluidInputHatch.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileFluidOutputHatch>> FLUID_OUTPUT_HATCH = BLOCK_ENTITIES.register("blockfluidoutputhatch", () -> BlockEntityType.Builder.m_155273_(TileFluidOutputHatch::new, RegistryBlocks.fluidOutputHatch.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileEnergyInputHatch>> ENERGY_INPUT_HATCH = BLOCK_ENTITIES.register("blockenergyinputhatch", () -> BlockEntityType.Builder.m_155273_(TileEnergyInputHatch::new, RegistryBlocks.energyInputHatch.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileEnergyOutputHatch>> ENERGY_OUTPUT_HATCH = BLOCK_ENTITIES.register("blockenergyoutputhatch", () -> BlockEntityType.Builder.m_155273_(TileEnergyOutputHatch::new, RegistryBlocks.energyOutputHatch.get()).m_58966_(null));

    /**
     * Mirrors the plain controller but passes true to validBlocks, so DedicatedControllers can
     * hand back a different block set for the factory tile.
     */
    public static final RegistryObject<BlockEntityType<TileFactoryController>> FACTORY_CONTROLLER = BLOCK_ENTITIES.register("blockfactorycontroller", () ->
        BlockEntityType.Builder.m_155273_(TileFactoryController::new, DedicatedControllers.validBlocks(true, RegistryBlocks.blockFactoryController.get()))
        .m_58966_(null));

    public static final RegistryObject<BlockEntityType<TileSmartInterface>> SMART_INTERFACE = BLOCK_ENTITIES.register("blocksmartinterface", () -> BlockEntityType.Builder.m_155273_(TileSmartInterface::new, RegistryBlocks.smartInterface.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TileParallelController>> PARALLEL_CONTROLLER = BLOCK_ENTITIES.register("blockparallelcontroller", () -> BlockEntityType.Builder.m_155273_(TileParallelController::new, RegistryBlocks.parallelController.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TileUpgradeBus>> UPGRADE_BUS = BLOCK_ENTITIES.register("blockupgradebus", () -> BlockEntityType.Builder.m_155273_(TileUpgradeBus::new, RegistryBlocks.upgradeBus.get()).m_58966_(null));

    /**
     * Holds only static registrations, so no instance is ever made.
     */
    private RegistryBlockEntities() {
    }
}
