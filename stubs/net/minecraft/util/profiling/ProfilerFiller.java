// Stand-in for Minecraft 1.20.1 (net.minecraft.util.profiling.ProfilerFiller): a profiler (nothing measures here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
