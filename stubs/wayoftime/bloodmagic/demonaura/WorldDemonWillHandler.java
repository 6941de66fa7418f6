// Stand-in for Blood Magic's demon will aura (wayoftime.bloodmagic.demonaura.WorldDemonWillHandler):
// will is held per level, per chunk and per will type.
package wayoftime.bloodmagic.demonaura;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;

public final class WorldDemonWillHandler {
    private static final Map<Level, Map<Long, EnumMap<EnumDemonWillType, Double>>> WILL = new WeakHashMap<>();

    private WorldDemonWillHandler() {
    }

    private static EnumMap<EnumDemonWillType, Double> chunk(Level level, BlockPos pos) {
        long key = ((long) (pos.m_123341_() >> 4) << 32) ^ ((pos.m_123343_() >> 4) & 0xFFFFFFFFL);
        return WILL.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(key, k -> new EnumMap<>(EnumDemonWillType.class));
    }

    public static synchronized double getCurrentWill(Level level, BlockPos pos, EnumDemonWillType type) {
        return level == null ? 0 : chunk(level, pos).getOrDefault(type, 0D);
    }

    /** Takes up to amount from the chunk; returns what was (or, without doDrain, would be) taken. */
    public static synchronized double drainWill(Level level, BlockPos pos, EnumDemonWillType type, double amount, boolean doDrain) {
        if (level == null || !(amount > 0)) {
            return 0;
        }
        EnumMap<EnumDemonWillType, Double> will = chunk(level, pos);
        double current = will.getOrDefault(type, 0D);
        double drained = Math.min(current, amount);
        if (doDrain) {
            will.put(type, current - drained);
        }
        return drained;
    }

    /** Adds amount to the chunk; returns what was (or, without doFill, would be) added. */
    public static synchronized double fillWill(Level level, BlockPos pos, EnumDemonWillType type, double amount, boolean doFill) {
        if (level == null || !(amount > 0) || Double.isInfinite(amount)) {
            return 0;
        }
        if (doFill) {
            EnumMap<EnumDemonWillType, Double> will = chunk(level, pos);
            will.put(type, will.getOrDefault(type, 0D) + amount);
        }
        return amount;
    }
}
