/*
 * Registers client tint handlers on the mod event bus for blocks and items whose registry
 * namespace is "modularmachinery" or "modularmagic". A controller block tinted at index 1 takes
 * its color from DedicatedControllers. The machine name comes from a fixed block binding or from
 * the TileController placed at that position. Items follow the same path, but an "mmcPreviewColor"
 * tag on the stack wins first. The Modularium item gets its own handler keyed to tint index 0 and
 * Config.machineColor(). Both registration methods swallow any Throwable, so a failure leaves
 * tints unregistered instead of propagating.
 */
package garsavel.modularmachinery.client;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryItems;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "modularmachinery",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ColorHandlers {

    private ColorHandlers() {
    }

    @SubscribeEvent
    public static void onRegisterBlockColors(final RegisterColorHandlersEvent.Block event) {
        try {
            // Matching blocks are gathered first so that one handler is registered for all of them
            // in a single call. An empty collection returns before registering anything.
            final List<Block> ours = new ArrayList<>();
            for (Block block : ForgeRegistries.BLOCKS) {
                final ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);

                if (key != null
                        && (key.m_135827_()
                            .equals("modularmachinery") 
                            || key.m_135827_()
                                .equals("modularmagic"))) {
                    ours.add(block);
                }
            }

            if (ours.isEmpty()) {
                return;
            }

            event.register(
                    (state, world, pos, tint) -> {
                        // Every tint index other than MACHINE_TINT, and every block that is not a
                        // BlockController, renders as untinted white.
                        if (tint != MACHINE_TINT || !(state.m_60734_() instanceof BlockController)) {
                            return 0xFFFFFF;
                        }

                        // A block bound to a dedicated machine resolves directly. Otherwise the
                        // name is read from the block entity, which needs both world and pos to be
                        // non-null.
                        String name = DedicatedControllers.binding(state.m_60734_());

                        if (name == null && world != null && pos != null) {
                            final BlockEntity blockEntity = world.m_7702_(pos);

                            if (blockEntity instanceof TileController controller) {
                                name = controller.getMachineName();
                            }
                        }
                        
                        // A controller with no binding and no readable machine name stays white
                        // (NO_TINT).
                        return name == null ? NO_TINT : DedicatedControllers.color(name);
                    },
                    ours.toArray(new Block[0]));
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onRegisterItemColors(final RegisterColorHandlersEvent.Item event) {
        try {
            for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
                final ResourceLocation key = entry.getKey().m_135782_();
                final String namespace = key.m_135827_();

                if (namespace.equals("modularmachinery") || namespace.equals("modularmagic")) {
                    // The Modularium item is skipped here because it is given its own tint handler
                    // below.
                    if (key.m_135815_().equals("itemmodularium")) {
                        continue;
                    }

                    event.register(
                            (stack, tint) -> {
                                if (tint != MACHINE_TINT) {
                                    return 0xFFFFFF;
                                }
                                
                                final Item heldItem = stack.m_41720_();

                                if (heldItem instanceof BlockItem item) {
                                    // A controller item whose stack carries an "mmcPreviewColor"
                                    // tag uses that integer with its top byte masked off. For
                                    // example, 0xFF3366CC becomes 0x3366CC. This takes precedence
                                    // over any dedicated binding.
                                    if (item.m_40614_() instanceof BlockController
                                            && stack.m_41782_()
                                            && stack.m_41783_()
                                                    .m_128441_("mmcPreviewColor")) {
                                        return stack.m_41783_()
                                                        .m_128451_("mmcPreviewColor")
                                                & 0xFFFFFF;
                                    }
                                    
                                    // An item stack has no block entity to read, so without a
                                    // dedicated binding for its block a controller item stays
                                    // white.
                                    final String name = DedicatedControllers.binding(item.m_40614_());
                                    
                                    if (name != null) {
                                        return DedicatedControllers.color(name);
                                    }
                                }
                                
                                return 0xFFFFFF;
                            },
                            entry.getValue());
                }
                
                // Tintable Modularium item: tint index 0 -> machine color.
                event.register(
                        (stack, tint) -> tint == 0 ? machineColor() : 0xFFFFFF,
                        RegistryItems.itemModularium.get());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * MACHINE_TINT is the tint index that triggers machine coloring in both handlers. NO_TINT is
     * white, the same value returned for every untinted case.
     */
    private static final int MACHINE_TINT = 1, NO_TINT = 0xFFFFFF;
    
    private static int machineColor() { return Config.machineColor(); }
}
