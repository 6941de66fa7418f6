// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ContainerData): a menu's list of synced ints.
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int index);
    void m_8050_(int index, int value);
    int m_6499_();
}
