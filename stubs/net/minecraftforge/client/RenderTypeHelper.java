// Stand-in for Forge 1.20.1 (net.minecraftforge.client.RenderTypeHelper): the entity render type of a block layer.
package net.minecraftforge.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private static final Map<RenderType, RenderType> ENTITY_TYPES = new ConcurrentHashMap<>();

    private RenderTypeHelper() {}

    /**
     * Ignores cull and caches a derived type per layer, unlike Forge.
     */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return ENTITY_TYPES.computeIfAbsent(chunkRenderType, type -> new RenderType("entity_" + type, type.m_110508_(),
                type.m_173186_(), type.m_110507_(), true, true, type::m_110185_, type::m_110188_));
    }
}
