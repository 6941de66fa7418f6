// Stand-in for Nature's Aura's aura type (de.ellpeck.naturesaura.api.aura.type.IAuraType).
package de.ellpeck.naturesaura.api.aura.type;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public interface IAuraType {
    ResourceLocation getName();

    boolean isPresentInWorld(Level level);
}
