// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.PreparableReloadListener): something that
// reloads from a resource manager (run in place here: prepare, wait at the barrier, apply).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepProfiler,
                                    ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);


    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T value);
    }

    /** Runs the listener to the end on this thread. */
    static void runNow(PreparableReloadListener listener, ResourceManager manager) {
        listener.m_5540_(CompletableFuture::completedFuture, manager, net.minecraft.util.profiling.InactiveProfiler.f_18554_,
                net.minecraft.util.profiling.InactiveProfiler.f_18554_, Runnable::run, Runnable::run).join();
    }
}
