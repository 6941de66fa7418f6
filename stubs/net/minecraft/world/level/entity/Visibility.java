// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.entity.Visibility): whether an entity section is tracked or ticked.
package net.minecraft.world.level.entity;

public enum Visibility { HIDDEN, TRACKED, TICKING }
