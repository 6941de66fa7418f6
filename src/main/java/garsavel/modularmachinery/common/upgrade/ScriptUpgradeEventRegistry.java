/*
 * Hands a machine event to the event handlers of each upgrade installed on the event's controller,
 * in upgrade order and then handler order. Events with no controller, or whose controller has no
 * level, are ignored. A failure while resolving upgrades or inside one handler is logged and does
 * not reach the caller, and a cancelled event ends delivery.
 */
package garsavel.modularmachinery.common.upgrade;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.List;
import java.util.function.BiConsumer;

public final class ScriptUpgradeEventRegistry {

    private ScriptUpgradeEventRegistry() {}

    public static void dispatch(MachineEvent event) {
        if (event == null) return;
        TileController controller = event.getController();
        if (controller == null || controller.m_58904_() == null) return;
        List<MachineUpgrade> upgrades;
        try {
            // If the upgrades cannot be resolved, skip the dispatch instead of failing the event.
            upgrades = controller.getInstalledUpgradesForEvents();
        } catch (Throwable failure) {
            Modularmachinery.LOG.warn("[MMCE] Could not resolve upgrades for {}",
                    event.getClass().getSimpleName(), failure);
            return;
        }
        for (MachineUpgrade upgrade : upgrades) {
            for (BiConsumer<MachineEvent, MachineUpgrade> handler : upgrade.eventHandlers(event.getClass())) {
                try {
                    handler.accept(event, upgrade);
                } catch (Throwable failure) {
                    Modularmachinery.LOG.warn("[MMCE] Upgrade event handler failed for {} ({})",
                            upgrade.getType().getName(), event.getClass().getSimpleName(), failure);
                }
                // A cancelled event stops all remaining handlers.
                if (event.isCanceled()) {
                    return;
                }
            }
        }
    }
}
