// Stand-in for Forge (net.minecraftforge.fml.util.thread.EffectiveSide): the logical side the current thread works as.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

/**
 * Client and server share one process here, so the side is a per-thread switch: the launcher
 * (and the network stand-in, while it delivers a message) sets CLIENT while it runs client work.
 * Threads that never set it work as the server.
 */
public final class EffectiveSide {
    private static final ThreadLocal<LogicalSide> CURRENT = ThreadLocal.withInitial(() -> LogicalSide.SERVER);

    private EffectiveSide() {}

    public static LogicalSide get() {
        return CURRENT.get();
    }

    /** Sets the current thread's side and returns the previous one, so callers can put it back. */
    public static LogicalSide set(LogicalSide side) {
        LogicalSide previous = CURRENT.get();
        CURRENT.set(side);
        return previous;
    }

    /** Runs the work as the given side, then restores the previous side. */
    public static void runAs(LogicalSide side, Runnable work) {
        LogicalSide previous = set(side);
        try {
            work.run();
        } finally {
            set(previous);
        }
    }
}
