// Stand-in for Forge 1.20.1 (net.minecraftforge.client.model.pipeline.VertexConsumerWrapper): forwards to a parent consumer.
package net.minecraftforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class VertexConsumerWrapper implements VertexConsumer {
    protected final VertexConsumer parent;

    public VertexConsumerWrapper(VertexConsumer parent) {
        this.parent = parent;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        parent.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        parent.m_5601_(x, y, z);
        return this;
    }
}
