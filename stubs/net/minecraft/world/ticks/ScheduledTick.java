// Stand-in for Minecraft 1.20.1 (net.minecraft.world.ticks.ScheduledTick): a block or fluid tick due after a delay.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long delay, long subTickOrder) {}
