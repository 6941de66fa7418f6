package garsavel.modularmachinery.common.machine.factory;

import garsavel.modularmachinery.common.tiles.TileFactoryController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-local registry of factory controllers, grouped by the name of
 * the machine they run. Removed or level-less controllers are pruned on
 * lookup.
 */
public final class FactoryControllerFamily {

    private FactoryControllerFamily() {
    }

    // keyed by machine name, insertion-ordered; not synchronized
    private static final Map<String, List<TileFactoryController>> FAMILIES = new LinkedHashMap<>();

    public static void register(TileFactoryController controller) {
        if (controller == null) {
            return;
        }
        String machineId = controller.getMachineName();
        if (machineId == null || machineId.isEmpty()) {
            return; // controllers without a machine type are not peers
        }
        List<TileFactoryController> family = FAMILIES.computeIfAbsent(machineId, k -> new ArrayList<>());
        // The same controller is kept once, however often it registers.
        if (!family.contains(controller)) {
            family.add(controller);
        }
    }

    public static void unregister(TileFactoryController controller) {
        if (controller == null) {
            return;
        }
        // Lookup uses the current name, so it has to match the name used at registration. Empty
        // names find nothing, because register never stores them.
        String machineId = controller.getMachineName();
        if (machineId == null) {
            return;
        }
        List<TileFactoryController> family = FAMILIES.get(machineId);
        if (family == null) {
            return;
        }
        family.remove(controller);
        // Empty families are dropped so unused names do not stay in the map.
        if (family.isEmpty()) {
            FAMILIES.remove(machineId);
        }
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the registry. Even this read prunes
     * dead peers and may remove the whole family.
     */
    public static List<TileFactoryController> withMachine(String machineId) {
        if (machineId == null) {
            return List.of();
        }
        List<TileFactoryController> family = FAMILIES.get(machineId);
        if (family == null) {
            return List.of();
        }
        pruneDead(family);
        if (family.isEmpty()) {
            // only dead peers were left: drop the empty family
            FAMILIES.remove(machineId);
            return List.of();
        }
        return List.copyOf(family);
    }

    /**
     * Sums {@code [running, max]} threads over the live controllers of a
     * machine.
     */
    public static int[] threads(String machineId) {
        // An unknown or null name, or a family with no live peers, gives {0, 0}.
        int running = 0;
        int max = 0;
        for (TileFactoryController peer : FactoryControllerFamily.withMachine(machineId)) {
            running += peer.getRunningThreadCount();
            max += peer.getMaxThreads();
        }
        return new int[]{running, max};
    }

    private static void pruneDead(List<TileFactoryController> family) {
        Iterator<TileFactoryController> it = family.iterator();
        while (it.hasNext()) {
            TileFactoryController peer = it.next();
            // A removed entity or one without a level counts as dead.
            if (peer.m_58901_() || peer.m_58904_() == null) {
                it.remove();
            }
        }
    }
}
