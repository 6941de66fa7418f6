// Stand-in for The One Probe's mod class (mod id "theoneprobe"): answers the "getTheOneProbe" inter-mod messages with
// its API, so mods can register their providers.
package mcjty.theoneprobe;

import java.util.function.Function;

import mcjty.theoneprobe.apiimpl.TheOneProbeImp;

import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.common.Mod;

@Mod("theoneprobe")
public class TheOneProbe {
    public static final TheOneProbeImp INSTANCE = new TheOneProbeImp();

    public TheOneProbe() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(TheOneProbe::processMessages);
    }

    @SuppressWarnings("unchecked")
    private static void processMessages(InterModProcessEvent event) {
        InterModComms.getMessages("theoneprobe", "getTheOneProbe"::equals).forEach(message -> {
            Object handler = message.messageSupplier().get();
            if (handler instanceof Function<?, ?> function) {
                ((Function<Object, Object>) function).apply(INSTANCE);
            }
        });
    }
}
