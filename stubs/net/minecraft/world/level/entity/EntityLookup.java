// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.EntityLookup): entities by id.
package net.minecraft.world.level.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No UUID lookup, unlike the game.
 */
public class EntityLookup<T> {
    final Map<Integer, T> byId = new LinkedHashMap<>();

    public T m_156812_(int id) { return byId.get(id); }
    public Iterable<T> m_156811_() { return byId.values(); }
}
