// Stand-in for AE2 (appeng.core.definitions.AEItems): the AE2 items the mod and the stand-in use.
package appeng.core.definitions;

import appeng.crafting.pattern.EncodedPatternItem;
import appeng.items.tools.MemoryCardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Only four of AE2's items are defined in this stub; AE2 itself defines many more.
 */
public final class AEItems {
    private static final List<ItemDefinition<?>> ITEMS = new ArrayList<>();

    public static final ItemDefinition<Item> CAPACITY_CARD = item("capacity_card", new Item(new Item.Properties()));
    public static final ItemDefinition<Item> SPEED_CARD = item("speed_card", new Item(new Item.Properties()));
    public static final ItemDefinition<MemoryCardItem> MEMORY_CARD = item("memory_card", new MemoryCardItem(new Item.Properties().m_41487_(1)));
    public static final ItemDefinition<EncodedPatternItem> PROCESSING_PATTERN = item("processing_pattern", new EncodedPatternItem(new Item.Properties().m_41487_(1)));

    private AEItems() {
    }

    private static <T extends Item> ItemDefinition<T> item(String path, T item) {
        ItemDefinition<T> definition = new ItemDefinition<>(new ResourceLocation("ae2", path), item);
        ITEMS.add(definition);
        return definition;
    }

    /** Every item, for registration. */
    public static List<ItemDefinition<?>> getItems() {
        return Collections.unmodifiableList(ITEMS);
    }
}
