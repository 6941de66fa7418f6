// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.EntitySectionStorage): entities grouped by chunk section
// (handed to an entity getter only; nothing asks it for sections).
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;

public class EntitySectionStorage<T> {
    public EntitySectionStorage(Class<T> entityClass, Long2ObjectFunction<Visibility> visibility) {
    }
}
