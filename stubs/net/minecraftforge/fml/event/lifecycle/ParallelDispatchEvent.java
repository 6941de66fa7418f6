// Stand-in for Forge (net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent): a mod-bus lifecycle event that can queue main-thread work.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    /** The launcher posts lifecycle events on the main thread, so the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
