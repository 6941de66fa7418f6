// Stand-in for Minecraft 1.20.1 (net.minecraft.world.ticks.BlackholeTickAccess): a tick list that discards what is scheduled.
package net.minecraft.world.ticks;

public class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {
        @Override public void m_183393_(ScheduledTick<Object> tick) {}
        @Override public int m_183574_() { return 0; }
    };

    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> m_193145_() { return (LevelTickAccess<T>) EMPTY; }
}
