// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexFormat): only the members the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, TRIANGLES, QUADS }
}
