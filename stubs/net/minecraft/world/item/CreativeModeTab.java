// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.CreativeModeTab): a creative tab: title and the items its generator lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Component displayName, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    /** Forge: a builder for a tab. */
    public static Builder builder() { return new Builder(); }

    public Component m_40786_() { return displayName; }
    /** Runs the generator, replacing the listed items. */
    public void m_269226_(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> {
            if (stack.m_41613_() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
            // All stacks land in one list whatever their visibility, and repeats are kept; the
            // game keeps search-only stacks out of the tab, throws on a repeated stack and drops
            // items whose features are disabled.
            items.add(stack);
        });
        this.displayItems = List.copyOf(items);
    }

    public Collection<ItemStack> m_261235_() { return displayItems; }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};

        public Builder m_257941_(Component title) { this.displayName = title; return this; }
        /** icon: no creative screen shows it, so it is not kept */
        public Builder m_257737_(Supplier<ItemStack> icon) { return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(displayName, displayItemsGenerator); }
    }
}
