// Stand-in for Nature's Aura's aura chunk data: drain spots of one chunk, kept per level.
package de.ellpeck.naturesaura.chunk;

import de.ellpeck.naturesaura.api.NaturesAuraAPI;
import de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk;
import de.ellpeck.naturesaura.api.aura.type.IAuraType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Drain spots are kept in a static map keyed by level and chunk, so they are lost when the level
 * unloads; Nature's Aura keeps them in a chunk capability and saves them with the chunk.
 */
public final class AuraChunk implements IAuraChunk {
    private static final Map<Level, Map<Long, AuraChunk>> CHUNKS = new WeakHashMap<>();

    private final IAuraType type;
    private final Map<BlockPos, Integer> spots = new LinkedHashMap<>();

    private AuraChunk(IAuraType type) {
        this.type = type;
    }

    public static synchronized AuraChunk get(Level level, int chunkX, int chunkZ) {
        return CHUNKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(
                ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL), key -> new AuraChunk(typeOf(level)));
    }

    private static IAuraType typeOf(Level level) {
        return NaturesAuraAPI.AURA_TYPES.values().stream().filter(t -> t.isPresentInWorld(level))
                .findFirst().orElse(NaturesAuraAPI.TYPE_OVERWORLD);
    }

    public synchronized void forEachSpot(BiConsumer<BlockPos, Integer> consumer) {
        Map.copyOf(spots).forEach(consumer);
    }

    @Override
    public IAuraType getType() {
        return type;
    }

    @Override
    public synchronized int getDrainSpot(BlockPos pos) {
        return spots.getOrDefault(pos.m_7949_(), 0);
    }

    @Override
    public synchronized int drainAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate) {
        int spot = getDrainSpot(pos);
        long room = (long) spot - Integer.MIN_VALUE;
        if (aimForZero && spot > 0) {
            room = spot;
        }
        return change(pos, -(int) Math.max(0, Math.min(amount, room)), simulate);
    }

    @Override
    public synchronized int storeAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate) {
        int spot = getDrainSpot(pos);
        long room = (long) Integer.MAX_VALUE - spot;
        if (aimForZero && spot < 0) {
            room = -(long) spot;
        }
        return change(pos, (int) Math.max(0, Math.min(amount, room)), simulate);
    }

    private int change(BlockPos pos, int delta, boolean simulate) {
        if (!simulate && delta != 0) {
            int next = getDrainSpot(pos) + delta;
            if (next == 0) {
                spots.remove(pos.m_7949_());
            } else {
                spots.put(pos.m_7949_(), next);
            }
        }
        return Math.abs(delta);
    }

    /** The spots live in memory with the level; there is nothing to save. */
    @Override
    public void markDirty() {
    }

    @Override
    public synchronized CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128388_("positions", spots.keySet().stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128385_("amounts", spots.values().stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    @Override
    public synchronized void deserializeNBT(CompoundTag tag) {
        spots.clear();
        long[] positions = tag.m_128467_("positions");
        int[] amounts = tag.m_128465_("amounts");
        for (int i = 0; i < Math.min(positions.length, amounts.length); i++) {
            if (amounts[i] != 0) {
                spots.put(BlockPos.m_122022_(positions[i]), amounts[i]);
            }
        }
    }
}
