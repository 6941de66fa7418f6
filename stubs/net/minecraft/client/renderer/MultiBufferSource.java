// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.MultiBufferSource): a buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate: a buffer source of its own */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource();
    }

    /** Keeps one builder per render type until its batch is ended. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(256));
        }

        /** endBatch: every type */
        public void m_109911_() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) m_109912_(type);
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder != null) type.m_276775_(builder, null);
        }
    }
}
