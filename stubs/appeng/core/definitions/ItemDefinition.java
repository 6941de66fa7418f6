// Stand-in for AE2 (appeng.core.definitions.ItemDefinition): one of AE2's items with its id.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ItemDefinition<T extends Item> implements ItemLike {
    private final ResourceLocation id;
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
    }

    public ResourceLocation id() {
        return id;
    }

    public T get() {
        return item;
    }

    @Override
    public Item m_5456_() {
        return item;
    }

    public ItemStack stack() {
        return new ItemStack(item);
    }
}
