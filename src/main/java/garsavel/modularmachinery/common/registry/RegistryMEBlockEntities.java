/*
 * Declares the block entity types for the ME buses and the two pattern blocks in a deferred
 * register under the modularmachinery namespace. That register is attached to the mod event bus
 * only when ae2 is loaded. Each type's supplier looks up its block by id in
 * RegistryMEBlocks.all(), so every id used here has to be one of the names that class registers.
 * Each block entity factory is handed its own RegistryObject, so the entity is built with the type
 * it belongs to.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.tiles.me.MEFluidInputBus;
import garsavel.modularmachinery.common.tiles.me.MEFluidOutputBus;
import garsavel.modularmachinery.common.tiles.me.MEItemInputBus;
import garsavel.modularmachinery.common.tiles.me.MEItemOutputBus;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternMirrorImage;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternProvider;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryMEBlockEntities {
    private RegistryMEBlockEntities() {}

    /**
     * Private, so register is the only path by which these types reach the game registry.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "modularmachinery");

    /**
     * The factory lambda refers to ME_ITEM_INPUT_BUS itself, which is legal because the lambda
     * body runs only when a block entity is created, after this field has been assigned.
     * RegistryObject.get() resolves the block, so the block has to be registered by the time this
     * supplier runs. An id absent from RegistryMEBlocks makes the map lookup return null, and the
     * supplier then fails with NullPointerException.
     */
    public static final RegistryObject<BlockEntityType<MEItemInputBus>> ME_ITEM_INPUT_BUS = TYPES.register("blockmeiteminputbus",
            () -> BlockEntityType.Builder.m_155273_((pos, state) -> new MEItemInputBus(RegistryMEBlockEntities.ME_ITEM_INPUT_BUS, pos, state),
                    RegistryMEBlocks.all().get("blockmeiteminputbus").get()).m_58966_(null));

    /**
     * Same pattern as the input bus: the id passed to register and the key looked up in
     * RegistryMEBlocks must be the same string.
     */
    public static final RegistryObject<BlockEntityType<MEItemOutputBus>> ME_ITEM_OUTPUT_BUS = TYPES.register("blockmeitemoutputbus",
            () -> BlockEntityType.Builder.m_155273_((pos, state) -> new MEItemOutputBus(RegistryMEBlockEntities.ME_ITEM_OUTPUT_BUS, pos, state),
                    RegistryMEBlocks.all().get("blockmeitemoutputbus").get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<MEFluidInputBus>> ME_FLUID_INPUT_BUS = TYPES.register("blockmefluidinputbus",
            () -> BlockEntityType.Builder.m_155273_((pos, state) -> new MEFluidInputBus(RegistryMEBlockEntities.ME_FLUID_INPUT_BUS, pos, state),
                    RegistryMEBlocks.all().get("blockmefluidinputbus").get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<MEFluidOutputBus>> ME_FLUID_OUTPUT_BUS = TYPES.register("blockmefluidoutputbus",
            () -> BlockEntityType.Builder.m_155273_((pos, state) -> new MEFluidOutputBus(RegistryMEBlockEntities.ME_FLUID_OUTPUT_BUS, pos, state),
                    RegistryMEBlocks.all().get("blockmefluidoutputbus").get()).m_58966_(null));

    public static void register(IEventBus modBus) {

        // When ae2 is absent the method returns before attaching TYPES. No type declared in this
        // class is then registered, including the two below, and none of the RegistryObject fields
        // is populated.
        if (!ModList.get().isLoaded("ae2")) {
            return;
        }
        TYPES.register(modBus);
    }

    /**
     * Declared after register, but as a static field it is still added to TYPES during class
     * initialization, which finishes before register can run.
     */
    public static final RegistryObject<BlockEntityType<TileMEPatternProvider>> ME_PATTERN_PROVIDER =
        TYPES.register("blockmepatternprovider",
            () -> BlockEntityType.Builder.m_155273_(
                (pos, state) -> new TileMEPatternProvider(RegistryMEBlockEntities.ME_PATTERN_PROVIDER, pos, state),
                RegistryMEBlocks.all().get("blockmepatternprovider").get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TileMEPatternMirrorImage>> ME_PATTERN_MIRROR =
        TYPES.register("blockmepatternmirrorimage",
            () -> BlockEntityType.Builder.m_155273_(
                (pos, state) -> new TileMEPatternMirrorImage(RegistryMEBlockEntities.ME_PATTERN_MIRROR, pos, state),
                RegistryMEBlocks.all().get("blockmepatternmirrorimage").get()).m_58966_(null));

}
