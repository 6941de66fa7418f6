// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexSorting): used as a type only.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
}
