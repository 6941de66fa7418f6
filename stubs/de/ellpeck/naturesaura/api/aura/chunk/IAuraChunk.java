// Stand-in for Nature's Aura's aura chunk (de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk): the drain spots of one
// chunk. The aura around a position is a base of 1,000,000 plus the spots nearby.
package de.ellpeck.naturesaura.api.aura.chunk;

import de.ellpeck.naturesaura.api.aura.type.IAuraType;
import de.ellpeck.naturesaura.chunk.AuraChunk;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public interface IAuraChunk {
    static IAuraChunk getAuraChunk(Level level, BlockPos pos) {
        return AuraChunk.get(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Hands every drain spot within radius (squared distance) of pos to consumer. */
    static void getSpotsInArea(Level level, BlockPos pos, int radius, BiConsumer<BlockPos, Integer> consumer) {
        for (int cx = (pos.m_123341_() - radius) >> 4; cx <= (pos.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (pos.m_123343_() - radius) >> 4; cz <= (pos.m_123343_() + radius) >> 4; cz++) {
                AuraChunk.get(level, cx, cz).forEachSpot((spot, amount) -> {
                    if (spot.m_123331_(pos) <= (double) radius * radius) {
                        consumer.accept(spot, amount);
                    }
                });
            }
        }
    }

    IAuraType getType();

    int getDrainSpot(BlockPos pos);

    /** Lowers the spot at pos by up to amount; returns what was (or, simulated, would be) drained. */
    int drainAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate);

    /** Raises the spot at pos by up to amount; returns what was (or, simulated, would be) stored. */
    int storeAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate);

    void markDirty();

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag tag);
}
