/*
 * Registers the mod's items: a plain item with default properties, the projector, the blueprint
 * and the construct tool, plus one block item for each block in RegistryBlocks. Most component
 * blocks use ItemBlockMachineComponent, while both controllers and the smart interface use a plain
 * BlockItem. After every field is set, the static block hands the same register to UpgradeItems.
 * blueprintVariants reads the machine loader when it is called and builds one blueprint stack for
 * each machine.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.item.ItemBlockMachineComponent;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.item.ItemConstructTool;
import garsavel.modularmachinery.common.item.ItemMachineProjector;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.upgrade.UpgradeItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryItems {

    /**
     * Every supplier below, and any that UpgradeItems adds, runs when this register fires. At that
     * point the block item suppliers call get() on RegistryBlocks, which relies on the block
     * registry having fired before the item registry.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "modularmachinery");

    public static final RegistryObject<Item> itemModularium = ITEMS.register("itemmodularium", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> itemMachineProjector = ITEMS.register("machine_projector", ItemMachineProjector::new);
    /**
     * This is the item each stack in blueprintVariants is built from.
     */
    public static final RegistryObject<Item> BLUEPRINT = ITEMS.register("itemblueprint", ItemBlueprint::new);

    public static final RegistryObject<Item> CONSTRUCT_TOOL = ITEMS.register("itemconstructtool", ItemConstructTool::new);

    /** One blueprint stack associated with each loaded machine. */
    public static List<ItemStack> blueprintVariants() {
        // Reads the loader's current machine map, so the list is empty when no machines are loaded
        // and otherwise follows the map's iteration order. Each stack is a new blueprint tagged
        // through setAssociatedMachine with the machine's key, and the DynamicMachine value itself
        // is never read.
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, DynamicMachine> entry : MachineReloadListener.getLoader().getMachines().entrySet()) {
            ItemStack stack = new ItemStack(BLUEPRINT.get());
            ItemBlueprint.setAssociatedMachine(stack, entry.getKey());
            out.add(stack);
        }
        return out;
    }

    /**
     * Item ids match the block ids in RegistryBlocks, so each block item and its block share one
     * name.
     */
    public static final RegistryObject<BlockItem> blockController = ITEMS.register("blockcontroller", () -> new BlockItem(RegistryBlocks.blockController.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> blockCasing = ITEMS.register("blockcasing", () -> new ItemBlockMachineComponent(RegistryBlocks.blockCasing.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> itemInputBus = ITEMS.register("blockinputbus", () -> new ItemBlockMachineComponent(RegistryBlocks.itemInputBus.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> itemOutputBus = ITEMS.register("blockoutputbus", () -> new ItemBlockMachineComponent(RegistryBlocks.itemOutputBus.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> fluidInputHatch = ITEMS.register("blockfluidinputhatch", () -> new ItemBlockMachineComponent(RegistryBlocks.fluidInputHatch.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> fluidOutputHatch = ITEMS.register("blockfluidoutputhatch", () -> new ItemBlockMachineComponent(RegistryBlocks.fluidOutputHatch.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> energyInputHatch = ITEMS.register("blockenergyinputhatch", () -> new ItemBlockMachineComponent(RegistryBlocks.energyInputHatch.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> energyOutputHatch = ITEMS.register("blockenergyoutputhatch", () -> new ItemBlockMachineComponent(RegistryBlocks.energyOutputHatch.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> blockFactoryController = ITEMS.register("blockfactorycontroller", () -> new BlockItem(RegistryBlocks.blockFactoryController.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> smartInterface = ITEMS.register("blocksmartinterface", () -> new BlockItem(RegistryBlocks.smartInterface.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> parallelController = ITEMS.register("blockparallelcontroller", () -> new ItemBlockMachineComponent(RegistryBlocks.parallelController.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> upgradeBus = ITEMS.register("blockupgradebus", () -> new ItemBlockMachineComponent(RegistryBlocks.upgradeBus.get(), new Item.Properties()));

    static {
        // Java runs static initialisers in source order, so this call comes after every field
        // above is registered, and whatever UpgradeItems adds lands in the register after the
        // named items.
        UpgradeItems.register(ITEMS);
    }

    private RegistryItems() {
    }
}
