// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.DoubleBlockCombiner): pairs the two halves of a double block (chests).
package net.minecraft.world.level.block;

public class DoubleBlockCombiner {
    public enum BlockType { SINGLE, FIRST, SECOND }

    /** What to make of a single half, a pair, or nothing. */
    public interface Combiner<S, T> {
        T m_6959_(S first, S second);
        T m_7693_(S single);
        T m_6502_();
    }

    /** The halves found at a position, handed to a combiner. */
    public interface NeighborCombineResult<S> {
        <T> T m_5649_(Combiner<? super S, T> combiner);
    }

    public static <S> NeighborCombineResult<S> pair(S first, S second) { return new NeighborCombineResult<>() { public <T> T m_5649_(Combiner<? super S, T> c) { return c.m_6959_(first, second); } }; }
    public static <S> NeighborCombineResult<S> single(S single) { return new NeighborCombineResult<>() { public <T> T m_5649_(Combiner<? super S, T> c) { return c.m_7693_(single); } }; }
    public static <S> NeighborCombineResult<S> none() { return new NeighborCombineResult<>() { public <T> T m_5649_(Combiner<? super S, T> c) { return c.m_6502_(); } }; }
}
