// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferBuilder): counts the vertices it is given, draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /** building: true while vertices were added since the last end */
    public boolean m_85732_() {
        return vertices > 0;
    }

    /** setQuadSorting: nothing is drawn, so the order does not matter */
    public void m_277127_(VertexSorting sorting) {
    }

    /** end */
    public RenderedBuffer m_231175_() {
        vertices = 0;
        return new RenderedBuffer();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    public static final class RenderedBuffer {
        /** release: it holds no memory */
        public void m_231200_() {
        }
    }
}
