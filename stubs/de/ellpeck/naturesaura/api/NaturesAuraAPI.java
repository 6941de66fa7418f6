// Stand-in for Nature's Aura's API (de.ellpeck.naturesaura.api.NaturesAuraAPI): the aura types and their registry.
package de.ellpeck.naturesaura.api;

import de.ellpeck.naturesaura.api.aura.type.BasicAuraType;
import de.ellpeck.naturesaura.api.aura.type.IAuraType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class NaturesAuraAPI {
    /** Registered aura types by name, filled by the BasicAuraType constructor. */
    public static final Map<ResourceLocation, IAuraType> AURA_TYPES = new LinkedHashMap<>();
    public static final IAuraType TYPE_OVERWORLD = new BasicAuraType(new ResourceLocation("naturesaura", "overworld"), "overworld");
    public static final IAuraType TYPE_NETHER = new BasicAuraType(new ResourceLocation("naturesaura", "nether"), "the_nether");
    public static final IAuraType TYPE_END = new BasicAuraType(new ResourceLocation("naturesaura", "end"), "the_end");

    private NaturesAuraAPI() {
    }
}
