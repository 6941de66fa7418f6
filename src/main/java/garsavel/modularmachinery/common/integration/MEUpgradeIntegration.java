/*
 * Registers AE2 capacity cards as upgrades for the ME fluid input and output bus items, with up to
 * 5 cards each. The gas bus items are included too when BlockMEGasBus reports them available. If
 * the fluid bus items are not ready, register logs and returns without marking itself done, so a
 * later call can retry.
 */
package garsavel.modularmachinery.common.integration;

import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockMEGasBus;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

public final class MEUpgradeIntegration {

    /**
     * Set only after a full registration, and read and written under the class lock of the
     * synchronized register.
     */
    private static boolean registered;

    private MEUpgradeIntegration() {
    }

    public static synchronized void register() {
        if (registered) return;
        RegistryObject<Item> input = RegistryMEBlocks.itemForms()
                .get("blockmefluidinputbus");
        RegistryObject<Item> output = RegistryMEBlocks.itemForms()
                .get("blockmefluidoutputbus");
        // Either item may be absent from the map or not yet filled; both cases skip all
        // registration.
        if (input == null || output == null ||
                !input.isPresent() || !output.isPresent()) {
            Modularmachinery.LOG.warn(
                    "[MMCE] AE2 upgrade registration skipped: fluid bus item registry objects are not ready");
            return;
        }
        Upgrades.add(AEItems.CAPACITY_CARD, input.get(), 5);
        Upgrades.add(AEItems.CAPACITY_CARD, output.get(), 5);
        // The gas bus items are looked up only when BlockMEGasBus.available() is true.
        if (BlockMEGasBus.available()) {
            Upgrades.add(AEItems.CAPACITY_CARD,
                    (ItemLike) RegistryMEBlocks.itemForms().get("blockmegasinputbus").get(), 5);
            Upgrades.add(AEItems.CAPACITY_CARD,
                    (ItemLike) RegistryMEBlocks.itemForms().get("blockmegasoutputbus").get(), 5);
        }
        registered = true;
        Modularmachinery.LOG.debug("[MMCE] registered AE2 capacity cards for ME fluid buses");
    }
}
