// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferBuilder): counts the vertices it is given, draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private VertexSorting sorting;

    public BufferBuilder(int capacity) {
    }

    /** building: true while vertices were added since the last end */
    public boolean m_85732_() {
        return vertices > 0;
    }

    /** setQuadSorting */
    public void m_277127_(VertexSorting sorting) {
        this.sorting = sorting;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        RenderedBuffer buffer = new RenderedBuffer();
        vertices = 0;
        return buffer;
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
        private boolean released;

        /** release */
        public void m_231200_() {
            released = true;
        }
    }
}
