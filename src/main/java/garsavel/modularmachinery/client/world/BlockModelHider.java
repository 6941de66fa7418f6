/*
 * Keeps the set of block positions whose models are hidden on the client, for each formed
 * controller whose machine hides its components. BY_CONTROLLER holds each controller's own set,
 * and HIDDEN_BY_DIMENSION holds the union per dimension, which is the only map isHidden reads.
 * update rebuilds one controller's entry. The client tick prunes controllers whose block entity
 * has gone, and level unload or a missing world clears entries. Every change passes the affected
 * positions to markDirty so they are drawn again.
 */
package garsavel.modularmachinery.client.world;

import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks every formed {@link TileController} in the client world whose machine
 * hides its components when formed, and keeps the positions of its hidden
 * parts (plus the controller position itself) so their block models are not
 * drawn while the machine is built.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlockModelHider {
    /**
     * Keys compare by dimension and position through record equality; the compact constructor
     * stores the position as returned by m_7949_, the same call update applies to each hidden
     * position.
     */
    private record ControllerKey(ResourceKey<Level> dimension, BlockPos position) {
        private ControllerKey { position = position.m_7949_(); }
    }

    /**
     * The per-controller source from which the union is repaired; each set includes the
     * controller's own position.
     */
    private static final Map<ControllerKey, Set<BlockPos>> BY_CONTROLLER = new HashMap<>();
    /**
     * A dimension's entry is removed once its set becomes empty, so lookups must tolerate a
     * missing key.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> HIDDEN_BY_DIMENSION = new HashMap<>();

    private BlockModelHider() {
    }

    /**
     * Returns false for a null level, when f_46443_ is false, or when the dimension has no entry
     * (the empty default set).
     */
    public static boolean isHidden(net.minecraft.world.level.Level level, BlockPos position) {
        return level != null && level.f_46443_ && HIDDEN_BY_DIMENSION
                .getOrDefault(level.m_46472_(), Set.of()).contains(position);
    }

    /**
     * Registers or removes one controller.
     */
    public static void update(TileController controller) {
        if (controller == null || controller.m_58904_() == null || !controller.m_58904_().f_46443_) return;
        net.minecraft.world.level.Level level = controller.m_58904_();
        ControllerKey key = new ControllerKey(level.m_46472_(), controller.m_58899_());
        // Removing the old entry first makes a repeated update replace the old set rather than add
        // to it, and leaves the controller unregistered if the checks below fail.
        Set<BlockPos> old = BY_CONTROLLER.remove(key);
        if (old != null) {
            removeHidden(level, old);
            markDirty(level, old);
        }
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(controller.getMachineName());
        if (!controller.isFormed() || machine == null || !machine.isHideComponentsWhenFormed()) return;

        Set<BlockPos> next = new HashSet<>();
        // The controller block itself is hidden along with its parts.
        next.add(key.position());
        controller.getHiddenPositions().forEach(position -> next.add(position.m_7949_()));
        BY_CONTROLLER.put(key, next);
        // Overlapping controllers collapse into one set here, which is why removeHidden must
        // restore positions that other controllers still cover.
        HIDDEN_BY_DIMENSION.computeIfAbsent(level.m_46472_(), ignored -> new HashSet<>()).addAll(next);
        markDirty(level, next);
    }

    private static void removeController(ControllerKey key) {
        Set<BlockPos> old = BY_CONTROLLER.remove(key);
        if (old == null) return;
        // Callers pass only keys from the currently shown dimension, so the client's current level
        // selects the right union.
        net.minecraft.world.level.Level level = Minecraft.m_91087_().f_91073_;
        removeHidden(level, old);
        markDirty(level, old);
    }

    private static void removeHidden(net.minecraft.world.level.Level level, Set<BlockPos> positions) {
        if (level == null) return;
        Set<BlockPos> hidden = HIDDEN_BY_DIMENSION.get(level.m_46472_());
        if (hidden == null) return;
        hidden.removeAll(positions);
        // Positions still covered by another registered controller in this dimension stay hidden.
        BY_CONTROLLER.forEach((key, covered) -> {
            if (key.dimension().equals(level.m_46472_()))
                covered.stream().filter(positions::contains).forEach(hidden::add);
        });
        if (hidden.isEmpty()) HIDDEN_BY_DIMENSION.remove(level.m_46472_());
    }

    /** Re-renders the given positions if the level is the one currently shown. */
    private static void markDirty(net.minecraft.world.level.Level level, Set<BlockPos> positions) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is redrawn unless both client objects exist and the given level's dimension key
        // is the one being shown.
        if (level == null || minecraft.f_91073_ == null || minecraft.f_91060_ == null
                || minecraft.f_91073_.m_46472_() != level.m_46472_()) return;
        // Each position is passed as a one-block box with identical corners.
        positions.forEach(pos -> minecraft.f_91060_.m_109494_(
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_() && event.getLevel() instanceof net.minecraft.world.level.Level level)
            clearDimension(level);
    }

    /** Every 20 ticks drops controllers whose block entity is gone. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no client world, every entry is dropped.
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // Example: game times 40 and 60 run the scan, while 41 returns here.
        if (minecraft.f_91073_.m_46467_() % 20L != 0L) return;
        ResourceKey<Level> dimension = minecraft.f_91073_.m_46472_();
        // Iterates over a copy of the keys because removeController removes entries from
        // BY_CONTROLLER during the scan.
        new HashSet<>(BY_CONTROLLER.keySet()).forEach(key -> {
            if (!key.dimension().equals(dimension)) return;
            if (!(minecraft.f_91073_.m_7702_(key.position()) instanceof TileController)) removeController(key);
        });
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.m_91087_();
        net.minecraft.world.level.Level level = minecraft.f_91073_;
        // The shown level's positions are copied before the maps are cleared so they can still be
        // redrawn afterwards.
        Set<BlockPos> old = level == null ? Set.of()
                : new HashSet<>(HIDDEN_BY_DIMENSION.getOrDefault(level.m_46472_(), Set.of()));
        BY_CONTROLLER.clear();
        HIDDEN_BY_DIMENSION.clear();
        if (!old.isEmpty()) markDirty(level, old);
    }

    private static void clearDimension(net.minecraft.world.level.Level level) {
        if (level == null) return;
        ResourceKey<Level> dimension = level.m_46472_();
        Set<BlockPos> old = new HashSet<>(HIDDEN_BY_DIMENSION.getOrDefault(dimension, Set.of()));
        // removeIf on the key-set view deletes the matching map entries.
        BY_CONTROLLER.keySet().removeIf(key -> key.dimension().equals(dimension));
        HIDDEN_BY_DIMENSION.remove(dimension);
        if (!old.isEmpty()) markDirty(level, old);
    }
}
