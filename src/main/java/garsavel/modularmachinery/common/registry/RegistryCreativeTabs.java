/*
 * Builds the mod's one creative tab and fills it by walking several registries in a fixed order.
 * The generator adds the listed items first, then each dedicated controller item, the magic
 * providers, the ME block item forms, one blueprint per loaded machine, and last every blockstate
 * variant of the component families. Variant stacks come from sweep, which turns each state of a
 * block into an item stack carrying that state's property values under BlockStateTag. The same
 * sweep also backs tabVariantStacks and variantStacks for callers outside the tab.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.upgrade.UpgradeItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The single Modular Machinery creative tab.
 */
public final class RegistryCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.f_279569_, "modularmachinery");

    /** Items added to the tab one by one, before controllers, blueprints and variants. */
    public static final List<? extends Supplier<? extends Item>> EXPLICIT_ITEMS = List.of(
            RegistryItems.itemModularium,
            RegistryItems.itemMachineProjector,
            RegistryItems.blockController,
            RegistryItems.blockCasing,
            RegistryItems.itemInputBus,
            RegistryItems.itemOutputBus,
            RegistryItems.fluidInputHatch,
            RegistryItems.fluidOutputHatch,
            RegistryItems.energyInputHatch,
            RegistryItems.energyOutputHatch,
            RegistryItems.blockFactoryController,
            RegistryItems.smartInterface,
            RegistryItems.parallelController,
            RegistryItems.upgradeBus,
            RegistryItems.CONSTRUCT_TOOL,
            UpgradeItems.speedItem(),
            UpgradeItems.energyItem(),
            UpgradeItems.outputItem(),
            UpgradeItems.timeItem()
    );

    /** Block-item families whose blockstate variants expand into creative-tab entries. */
    public static final List<? extends Supplier<? extends Item>> VARIANT_FAMILIES = List.of(
            RegistryItems.itemInputBus,
            RegistryItems.itemOutputBus,
            RegistryItems.fluidInputHatch,
            RegistryItems.fluidOutputHatch,
            RegistryItems.energyInputHatch,
            RegistryItems.energyOutputHatch,
            RegistryItems.blockCasing,
            RegistryItems.parallelController,
            RegistryItems.upgradeBus);

    public static final RegistryObject<CreativeModeTab> MAIN = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.modularmachinery"))
            .m_257737_(() -> new ItemStack(RegistryItems.itemModularium.get()))
            .m_257501_((parameters, output) -> {
                // Blueprint entries reflect whatever machines the loader holds at the moment this
                // generator runs.
                EXPLICIT_ITEMS.forEach(entry -> output.m_246326_(entry.get()));

                for (var variant : DedicatedControllers.entries()) {
                    output.m_246326_(variant.item().get());
                }

                for (var provider : RegistryModularMagicItems.PROVIDERS) {
                    output.m_246326_(provider.get());
                }

                for (var item : RegistryMEBlocks.itemForms().values()) {
                    output.m_246326_(item.get());
                }

                for (ItemStack stack : RegistryItems.blueprintVariants()) {
                    // Blueprints are added as prepared stacks rather than items, because each one
                    // carries the machine it was tagged with.
                    output.m_246342_(stack);
                }
                // Called last, so the variant stacks follow every other entry in the tab.
                acceptVariants(output, VARIANT_FAMILIES);
            })
            .m_257652_());

    private static void acceptVariants(CreativeModeTab.Output output,
            List<? extends Supplier<? extends Item>> items) {
        for (ItemStack stack : sweep(items)) {
            output.m_246342_(stack);
        }
    }

    /** Every blockstate variant of the tab's component families. */
    public static List<ItemStack> tabVariantStacks() {
        return sweep(VARIANT_FAMILIES);
    }

    /** Every blockstate variant of the given component families. */
    public static List<ItemStack> variantStacks(Supplier<? extends Item>... items) {
        return sweep(Arrays.asList(items));
    }

    /** Every blockstate property variant of the given block-item families, as item stacks. */
    private static List<ItemStack> sweep(List<? extends Supplier<? extends Item>> items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Supplier<? extends Item> supplier : items) {
            Item item = supplier.get();
            if (!(item instanceof BlockItem blockItem)) {
                continue;
            }
            Block block = blockItem.m_40614_();
            for (BlockState state : block.m_49965_().m_61056_()) {
                ItemStack stack = new ItemStack(item);
                CompoundTag tag = new CompoundTag();
                for (Property<?> property : state.m_61147_()) {
                    tag.m_128359_(property.m_61708_(), tierNameOf(state, property));
                }
                // The tag is only attached when it holds at least one property, so a block with no
                // properties gives a single plain stack.
                if (!tag.m_128456_()) {
                    stack.m_41784_().m_128365_("BlockStateTag", tag);
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * The raw Property type lets the value read from the state go back into the same property's
     * name conversion; with a wildcard, the two uses would be separate captures and would not
     * compile.
     */
    private static String tierNameOf(BlockState state, Property property) {
        return property.m_6940_(state.m_61143_(property));
    }

    private RegistryCreativeTabs() {
    }
}
