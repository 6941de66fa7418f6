// Stand-in for Forge (net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext): the mod bus of the mod being constructed.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    /**
     * Every mod shares this one instance, unlike Forge, where each mod being loaded gets its own
     * context.
     */
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        if (!(ModLoadingContext.get().getActiveContainer() instanceof FMLModContainer container)) {
            throw new IllegalStateException("No mod is being loaded on this thread");
        }
        return container.getEventBus();
    }
}
