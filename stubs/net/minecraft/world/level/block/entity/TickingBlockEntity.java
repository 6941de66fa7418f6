// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.TickingBlockEntity): a ticker bound to one block entity.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void m_142224_();
    boolean m_142220_();
}
