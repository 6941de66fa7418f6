// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.repository.PackSource): where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10528_ = new PackSource() {};
}
