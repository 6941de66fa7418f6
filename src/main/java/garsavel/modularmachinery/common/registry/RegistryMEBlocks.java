/*
 * Registers the ME blocks, plus a BlockItem for each, in the modularmachinery namespace. Every
 * name is recorded in two insertion-ordered maps so other registries can find a block or item by
 * its id. The static block runs once at class load and fills BLOCKS, ITEMS and both maps together;
 * RegistryMEBlockEntities reads all() from inside its suppliers. Neither deferred register is
 * attached to an event bus in this class.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.block.BlockMEFluidInputBus;
import garsavel.modularmachinery.common.block.BlockMEFluidOutputBus;
import garsavel.modularmachinery.common.block.BlockMEGasBus;
import garsavel.modularmachinery.common.block.BlockMEItemBus;
import garsavel.modularmachinery.common.block.BlockMEPatternMirrorImage;
import garsavel.modularmachinery.common.block.BlockMEPatternProvider;
import garsavel.modularmachinery.common.block.BlockMEPlaceholder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryMEBlocks {
    private RegistryMEBlocks() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "modularmachinery");
    /**
     * The order of these four fields matters: static initializers run top to bottom, so they must
     * come before the static block, or registerReal would see null maps. LinkedHashMap keeps the
     * static block's order for all() and itemForms().
     */
    private static final Map<String, RegistryObject<Block>> REGISTERED = new LinkedHashMap<>();
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "modularmachinery");
    private static final Map<String, RegistryObject<Item>> REGISTERED_ITEMS = new LinkedHashMap<>();

    static {
        // Both item buses share BlockMEItemBus and differ only in the Direction passed in, while
        // the fluid buses use separate classes.
        registerReal("blockmeiteminputbus", () -> new BlockMEItemBus(RegistryBlocks.componentProperties(), BlockMEItemBus.Direction.INPUT));
        registerReal("blockmeitemoutputbus", () -> new BlockMEItemBus(RegistryBlocks.componentProperties(), BlockMEItemBus.Direction.OUTPUT));
        registerReal("blockmefluidinputbus", () -> new BlockMEFluidInputBus(RegistryBlocks.componentProperties()));
        registerReal("blockmefluidoutputbus", () -> new BlockMEFluidOutputBus(RegistryBlocks.componentProperties()));
        registerReal("blockmepatternprovider", () -> new BlockMEPatternProvider(RegistryBlocks.componentProperties()));
        // The boolean is true for the gas input id and false for the gas output id.
        registerReal("blockmegasinputbus", () -> new BlockMEGasBus(RegistryBlocks.componentProperties(), true));
        registerReal("blockmegasoutputbus", () -> new BlockMEGasBus(RegistryBlocks.componentProperties(), false));
        registerReal("blockmepatternmirrorimage", () -> new BlockMEPatternMirrorImage(RegistryBlocks.componentProperties()));
    }

    private static void register(String name) {
        RegistryObject<Block> block = BLOCKS.register(name,
                () -> new BlockMEPlaceholder(RegistryBlocks.componentProperties(), name));
        REGISTERED.put(name, block);
        REGISTERED_ITEMS.put(name,
                ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties())));
    }

    /**
     * The factory goes straight to the deferred register, so no block is built until the block
     * registry fires. The item supplier calls block.get() lazily for the same reason. The block
     * and the item share one name, and both maps are keyed by it.
     */
    private static void registerReal(String name, Supplier<Block> blockFactory) {
        RegistryObject<Block> block = BLOCKS.register(name, blockFactory);
        REGISTERED.put(name, block);
        REGISTERED_ITEMS.put(name,
                ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties())));
    }

    /**
     * Returns a read-only view of the live map, so later additions show through; unlike all(), no
     * copy is made.
     */
    public static Map<String, RegistryObject<Item>> itemForms() {
        return Collections.unmodifiableMap(REGISTERED_ITEMS);
    }

    /**
     * Copies the map before wrapping it, so callers get a snapshot in registration order that
     * later registrations do not change.
     */
    public static Map<String, RegistryObject<Block>> all() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(REGISTERED));
    }

    /**
     * With the static block as shown this is 8, one per registerReal call.
     */
    public static int count() {
        return REGISTERED.size();
    }
}
