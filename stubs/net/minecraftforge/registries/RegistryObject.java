// Stand-in for Forge (net.minecraftforge.registries.RegistryObject): a registry entry named before it exists, looked up by id.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    @SuppressWarnings("unchecked")
    private Optional<T> lookup() {
        // Looked up on every call rather than bound at registration as in Forge, and only among
        // the registries in BuiltInRegistries.REGISTRIES.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRIES.get(registryKey.m_135782_());
        return registry == null ? Optional.empty() : registry.m_6612_(name);
    }

    /** The registered entry; throws when it is not (yet) registered. */
    @Override
    public T get() {
        return lookup().orElseThrow(() -> new NullPointerException("Registry Object not present: " + name));
    }

    public ResourceLocation getId() {
        return name;
    }

    public boolean isPresent() {
        return lookup().isPresent();
    }

    @Override
    public String toString() {
        return "RegistryObject{" + name + "}";
    }
}
