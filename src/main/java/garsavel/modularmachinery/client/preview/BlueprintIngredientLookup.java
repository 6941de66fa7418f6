/*
 * Holds one externally installed handler that opens an ingredient lookup for a stack and a mouse
 * button. With no handler installed, available() is false and open() returns false without acting.
 */
package garsavel.modularmachinery.client.preview;

import java.util.function.BiConsumer;

import net.minecraft.world.item.ItemStack;

public final class BlueprintIngredientLookup {

    private static BiConsumer<ItemStack, Integer> lookup;

    private BlueprintIngredientLookup() {
    }

    public static void install(final BiConsumer<ItemStack, Integer> handler) {
        lookup = handler;
    }

    public static boolean available() {
        return lookup != null;
    }

    /**
     * Returns false for an empty stack or for any button other than 0 or 1. Otherwise the handler
     * receives a stack with count 1 plus the button, and the call reports true.
     */
    public static boolean open(final ItemStack stack, final int button) {
        if (lookup == null || stack.m_41619_() || button != 0 && button != 1) {
            return false;
        }

        lookup.accept(stack.m_255036_(1), button);
        return true;
    }
}
