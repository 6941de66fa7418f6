// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManagerReloadListener): a reload
// listener that does all its work in one call.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prep,
                                                      ProfilerFiller reload, Executor background, Executor game) {
        return barrier.m_6769_(null).thenRunAsync(() -> m_6213_(manager), game);
    }
}
