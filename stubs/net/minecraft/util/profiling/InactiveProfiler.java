// Stand-in for Minecraft 1.20.1 (net.minecraft.util.profiling.InactiveProfiler): the profiler that records nothing.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {}
}
