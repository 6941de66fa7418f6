// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.EntitySectionStorage): entities grouped by chunk section, each section's visibility given by a function of its position.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;

public class EntitySectionStorage<T> {
    private final Class<T> entityClass;
    private final Long2ObjectFunction<Visibility> visibility;

    public EntitySectionStorage(Class<T> entityClass, Long2ObjectFunction<Visibility> visibility) {
        this.entityClass = entityClass;
        this.visibility = visibility;
    }
}
