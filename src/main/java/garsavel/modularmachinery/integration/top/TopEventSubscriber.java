/*
 * Listens on the mod event bus for InterModEnqueueEvent and hands it to TopIntegration only when
 * the theoneprobe mod is loaded; otherwise it logs a debug line and stops.
 */
package garsavel.modularmachinery.integration.top;

import garsavel.modularmachinery.Modularmachinery;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;

@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TopEventSubscriber {

    private TopEventSubscriber() {
    }

    @SubscribeEvent
    public static void onInterModEnqueue(InterModEnqueueEvent event) {
        // The loaded check keeps TopIntegration, which refers to The One Probe API types, from
        // being reached without that mod.
        if (!ModList.get().isLoaded("theoneprobe")) {
            Modularmachinery.LOG.debug("[MMCE] The One Probe not present; skipping HUD integration");
            return;
        }
        TopIntegration.enqueue(event);
    }
}
