// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.BufferUploader): uploading releases the buffer, nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }
}
