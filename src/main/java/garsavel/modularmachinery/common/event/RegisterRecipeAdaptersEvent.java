/*
 * Lets listeners of this event add and look up recipe adapters. Every call goes straight to the
 * static RecipeAdapterRegistry, so the event carries no state of its own.
 */
package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.common.crafting.adapter.RecipeAdapter;
import garsavel.modularmachinery.common.crafting.adapter.RecipeAdapterRegistry;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * Event through which addons can register {@link RecipeAdapter} instances in the
 * {@link garsavel.modularmachinery.common.crafting.adapter.RecipeAdapterRegistry}.
 */
public final class RegisterRecipeAdaptersEvent extends Event {

    /**
     * Register an adapter under {@code name}.
     */
    public void register(ResourceLocation name, RecipeAdapter adapter) {
        // A null name or adapter throws NullPointerException with the message "name" or "adapter"
        // before the registry is touched.
        RecipeAdapterRegistry.register(Objects.requireNonNull(name, "name"),
                Objects.requireNonNull(adapter, "adapter"));
    }

    /**
     * Convenience for string-namespaced names ({@code "mymod:my_adapter"}).
     */
    public void register(String name, RecipeAdapter adapter) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        // A null from m_135820_ becomes an IllegalArgumentException quoting the input. A parsed id
        // still goes through the null checks of the other overload.
        if (id == null) {
            throw new IllegalArgumentException("Invalid recipe adapter id: " + name);
        }
        register(id, adapter);
    }

    @Nullable
    public RecipeAdapter get(ResourceLocation name) {
        return RecipeAdapterRegistry.get(name);
    }
}
