/*
 * Registers MachineProbeProvider with The One Probe through inter-mod messaging. enqueue sends a
 * getTheOneProbe message whose supplier yields a function; the probe mod applies that function to
 * its API object, which registers a new provider and logs it.
 */
package garsavel.modularmachinery.integration.top;

import garsavel.modularmachinery.Modularmachinery;

import java.util.function.Function;

import mcjty.theoneprobe.api.ITheOneProbe;

import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;

/** The One Probe integration entry point. */
public final class TopIntegration {

    private static final String GET_THE_ONE_PROBE = "getTheOneProbe";

    private TopIntegration() {
    }

    private static boolean registered = false;

    /** Registers the machine provider during {@code InterModEnqueueEvent}. */
    public static void enqueue(InterModEnqueueEvent event) {
        // The static flag turns repeat calls into no-ops, so the message is sent at most once per
        // run.
        if (registered) {
            return;
        }
        registered = true;
        InterModComms.sendTo(
                "theoneprobe",
                GET_THE_ONE_PROBE,
                () -> (Function<ITheOneProbe, Void>) probe -> {
                    probe.registerProvider(new MachineProbeProvider());
                    Modularmachinery.LOG.info("[MMCE] The One Probe: machine progress provider registered");
                    return null;
                });
    }
}
