// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.SimplePreparableReloadListener): prepares
// a value in the background, then applies it on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override public final CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prep,
                                                           ProfilerFiller reload, Executor background, Executor game) {
        return CompletableFuture.supplyAsync(() -> m_5944_(manager, prep), background)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(prepared -> m_5787_(prepared, manager, reload), game);
    }
}
