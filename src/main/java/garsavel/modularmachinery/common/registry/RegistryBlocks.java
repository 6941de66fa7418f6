/*
 * Registers every machine block of the mod on one deferred register and gives them all the same
 * property chain. Each field's supplier calls componentProperties() when the block registry fires,
 * so every block is built with identical settings. RegistryItems and RegistryBlockEntities read
 * these fields through get() to link their items and tile types to the blocks. The same id strings
 * are reused for the matching items and block entity types.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.block.BlockCasing;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.BlockEnergyInputHatch;
import garsavel.modularmachinery.common.block.BlockEnergyOutputHatch;
import garsavel.modularmachinery.common.block.BlockFactoryController;
import garsavel.modularmachinery.common.block.BlockFluidInputHatch;
import garsavel.modularmachinery.common.block.BlockFluidOutputHatch;
import garsavel.modularmachinery.common.block.BlockInputBus;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.block.BlockOutputBus;
import garsavel.modularmachinery.common.block.BlockParallelController;
import garsavel.modularmachinery.common.block.BlockSmartInterface;
import garsavel.modularmachinery.common.block.BlockUpgradeBus;
import garsavel.modularmachinery.common.block.CasingType;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryBlocks {

    /**
     * Blocks are only created when this register is attached and fires, so get() on any field
     * below has nothing to return before that.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "modularmachinery");

    /** The shared properties for all machine component blocks. */
    public static BlockBehaviour.Properties componentProperties() {
        // Runs once for each block supplier that calls it, so each block gets the result of its
        // own call rather than one object passed around between blocks.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3.5F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    /**
     * Each block is built from componentProperties(), and its id string is reused for the matching
     * item in RegistryItems and, where one exists, the block entity type in RegistryBlockEntities.
     */
    public static final RegistryObject<BlockController> blockController = BLOCKS.register("blockcontroller", () -> new BlockController(componentProperties()));
    /**
     * The casing has a block and an item but no block entity type in RegistryBlockEntities.
     */
    public static final RegistryObject<BlockCasing> blockCasing = BLOCKS.register("blockcasing", () -> new BlockCasing(componentProperties()));
    public static final RegistryObject<BlockInputBus> itemInputBus = BLOCKS.register("blockinputbus", () -> new BlockInputBus(componentProperties()));
    public static final RegistryObject<BlockOutputBus> itemOutputBus = BLOCKS.register("blockoutputbus", () -> new BlockOutputBus(componentProperties()));
    public static final RegistryObject<BlockFluidInputHatch> fluidInputHatch = BLOCKS.register("blockfluidinputhatch", () -> new BlockFluidInputHatch(componentProperties()));
    public static final RegistryObject<BlockFluidOutputHatch> fluidOutputHatch = BLOCKS.register("blockfluidoutputhatch", () -> new BlockFluidOutputHatch(componentProperties()));
    public static final RegistryObject<BlockEnergyInputHatch> energyInputHatch = BLOCKS.register("blockenergyinputhatch", () -> new BlockEnergyInputHatch(componentProperties()));
    public static final RegistryObject<BlockEnergyOutputHatch> energyOutputHatch = BLOCKS.register("blockenergyoutputhatch", () -> new BlockEnergyOutputHatch(componentProperties()));

    public static final RegistryObject<BlockFactoryController> blockFactoryController = BLOCKS.register("blockfactorycontroller", () -> new BlockFactoryController(componentProperties()));

    public static final RegistryObject<BlockSmartInterface> smartInterface = BLOCKS.register("blocksmartinterface", () -> new BlockSmartInterface(componentProperties()));

    public static final RegistryObject<BlockParallelController> parallelController = BLOCKS.register("blockparallelcontroller", () -> new BlockParallelController(componentProperties()));

    public static final RegistryObject<BlockUpgradeBus> upgradeBus = BLOCKS.register("blockupgradebus", () -> new BlockUpgradeBus(componentProperties()));

    /**
     * Registration helper for machine component blocks.
     */
    public static <T extends BlockMachineComponent> RegistryObject<T> registerComponent(String name, Supplier<T> factory) {
        // The bound on BlockMachineComponent lets callers get back a RegistryObject of their exact
        // block class. It adds to the same register as the fields above, so it has to be called
        // before that register fires.
        return BLOCKS.register(name, factory);
    }

    private RegistryBlocks() {
    }

    /** All casing types, in declaration order. */
    public static CasingType[] casingTypes() {
        // Returns the enum's values(), a new array on each call in declaration order, so a caller
        // changing it does not affect other callers.
        return CasingType.values();
    }
}
