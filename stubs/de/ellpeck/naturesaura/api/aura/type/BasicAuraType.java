// Stand-in for Nature's Aura's basic aura type: the aura of one dimension.
package de.ellpeck.naturesaura.api.aura.type;

import de.ellpeck.naturesaura.api.NaturesAuraAPI;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class BasicAuraType implements IAuraType {
    private final ResourceLocation name;
    /** Path of the dimension id the aura belongs to, e.g. "the_nether". */
    private final String dimension;

    public BasicAuraType(ResourceLocation name, String dimension) {
        this.name = name;
        this.dimension = dimension;
        NaturesAuraAPI.AURA_TYPES.put(name, this);
    }

    @Override
    public ResourceLocation getName() {
        return name;
    }

    @Override
    public boolean isPresentInWorld(Level level) {
        return level.m_46472_().m_135782_().m_135815_().equals(dimension);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
