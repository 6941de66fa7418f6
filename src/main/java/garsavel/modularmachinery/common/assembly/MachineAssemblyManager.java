package garsavel.modularmachinery.common.assembly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Static registry of in-progress assemblies, keyed by dimension and controller position.
 * {@link #tick(ServerPlayer)} only advances assemblies owned by the given player.
 */
public final class MachineAssemblyManager {
    /**
     * Record equality covers both fields, so the same position in two dimensions holds two
     * separate jobs.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Insertion order is kept, so forPlayer and tick visit jobs in the order they were added.
     */
    private static final Map<Key, MachineAssembly> JOBS = new LinkedHashMap<>();

    private MachineAssemblyManager() {
    }

    public static boolean contains(ServerLevel level, BlockPos pos) {
        return JOBS.containsKey(new Key(level.m_46472_(), pos));
    }

    public static void add(ServerLevel level, BlockPos pos, MachineAssembly assembly) {
        // A job already registered at this dimension and position is replaced.
        JOBS.put(new Key(level.m_46472_(), pos), assembly);
    }

    /** Jobs owned by {@code player}. */
    public static List<MachineAssembly> forPlayer(ServerPlayer player) {
        List<MachineAssembly> list = new ArrayList<>();
        // Owners are compared by reference, so only jobs holding this exact player object match.
        for (MachineAssembly assembly : JOBS.values()) {
            if (assembly.owner() == player) {
                list.add(assembly);
            }
        }
        // A fresh list each call; removing jobs later does not change it.
        return list;
    }

    /** Removes a job without dropping anything. */
    public static void remove(ServerLevel level, BlockPos pos) {
        JOBS.remove(new Key(level.m_46472_(), pos));
    }

    public static void removePlayer(ServerPlayer player) {
        JOBS.entrySet().removeIf(e -> e.getValue().owner() == player);
    }

    /**
     * Advances every assembly owned by {@code player}; cancels (with a message) any whose
     * controller is no longer valid, and removes jobs once they report finished.
     */
    public static void tick(ServerPlayer player) {
        // Removal goes through the iterator so the map can shrink mid-loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Key, MachineAssembly>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, MachineAssembly> entry = iterator.next();
            MachineAssembly assembly = entry.getValue();
            if (assembly.owner() != player) {
                continue;
            }
            // Validity is checked before ticking, so a job whose controller is gone never advances
            // again.
            if (!assembly.controllerValid()) {
                player.m_5661_(Component.m_237115_("message.assembly.tip.cancelled"), false);
                iterator.remove();
                continue;
            }
            assembly.tick();
            // A job that finishes during this tick is dropped in the same pass.
            if (assembly.isFinished()) {
                iterator.remove();
            }
        }
    }
}
