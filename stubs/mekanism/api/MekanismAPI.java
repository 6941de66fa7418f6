// Stand-in for Mekanism's API (mekanism.api.MekanismAPI): the gas registry, holding the gases by id.
package mekanism.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mekanism.api.chemical.gas.Gas;
import mekanism.common.registries.MekanismGases;

import net.minecraft.resources.ResourceLocation;

/**
 * Fills its gas registry from a static initializer on first use, while Mekanism builds its gas
 * registry through Forge registry events.
 */
public final class MekanismAPI {
    private static final GasRegistry GASES = new GasRegistry();

    static {
        MekanismGases.registerAll(GASES);
    }

    private MekanismAPI() {
    }

    public static GasRegistry gasRegistry() {
        return GASES;
    }

    /** Gases by id, in registration order. Unknown ids give the empty gas. */
    public static final class GasRegistry {
        private final Map<ResourceLocation, Gas> entries = new LinkedHashMap<>();

        public synchronized Gas register(ResourceLocation id, Gas gas) {
            if (entries.putIfAbsent(id, gas) != null) throw new IllegalStateException("Duplicate gas " + id);
            gas.setRegistryName(id);
            return gas;
        }

        public synchronized Gas getValue(ResourceLocation id) {
            Gas gas = id == null ? null : entries.get(id);
            return gas == null ? MekanismGases.EMPTY : gas;
        }

        public synchronized Set<ResourceLocation> getKeys() {
            return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(entries.keySet()));
        }
    }
}
