/*
 * Registers a BlockItem for each modularmagic provider id. Each block is looked up by namespace
 * and id in the global block registry at item-registration time, rather than through the
 * RegistryModularMagicBlocks objects. PROVIDER_IDS is the one list that drives which items exist,
 * and PROVIDERS keeps their RegistryObjects in the same order.
 */
package garsavel.modularmachinery.common.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryModularMagicItems {
    private static final String NAMESPACE = "modularmagic";

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, NAMESPACE);

    /**
     * 18 ids, each matching one block id registered by RegistryModularMagicBlocks; a block whose
     * id is not in this list gets no item here.
     */
    public static final List<String> PROVIDER_IDS = List.of(
            "blockaspectproviderinput", "blockaspectprovideroutput",
            "blockstarlightproviderinput", "blockstarlightprovideroutput", "blockconstellationprovider",
            "blockauraproviderinput", "blockauraprovideroutput",
            "blockwillproviderinput", "blockwillprovideroutput",
            "blocklifeessenceproviderinput", "blocklifeessenceprovideroutput",
            "blockmanaproviderinput", "blockmanaprovideroutput",
            "blockgridproviderinput", "blockgridprovideroutput",
            "blockimpetusproviderinput", "blockimpetusprovideroutput",
            "blockrainbowprovider");

    public static final List<RegistryObject<BlockItem>> PROVIDERS = new ArrayList<>();

    static {
        // The enhanced-for variable is a fresh, effectively final variable on each pass, so every
        // supplier captures its own id.
        for (String id : PROVIDER_IDS) {
            PROVIDERS.add(ITEMS.register(id, () -> {
                // Runs only when the item registry fires, so the block has to be in the block
                // registry by then. A null result throws IllegalStateException naming the id,
                // instead of building an item around an absent block.
                Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(NAMESPACE, id));
                if (block == null) {
                    throw new IllegalStateException("Missing " + NAMESPACE + " block for item '" + id + "'; block and item ids must stay in sync"); 
                }
                return new BlockItem(block, new Item.Properties());
            }));
        }
    }

    private RegistryModularMagicItems() {
    }
}
