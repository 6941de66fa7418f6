// Stand-in for Forge (net.minecraftforge.fml.javafmlmod.FMLModContainer): constructs one @Mod class and wires its event subscribers.
package net.minecraftforge.fml.javafmlmod;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.PluginScanner;

public class FMLModContainer extends ModContainer {
    private final Class<?> modClass;
    private final IEventBus eventBus = new EventBus();

    public FMLModContainer(Class<?> modClass) {
        super(modClass.getAnnotation(Mod.class).value(), ModList.get().getModContainerById(modClass.getAnnotation(Mod.class).value())
                .map(c -> c.getModInfo().getVersion().toString()).orElse("0"));
        this.modClass = modClass;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Registers the mod's @Mod.EventBusSubscriber classes (found by the annotation scan under the mod
     * class's package) on their buses, then runs the mod's constructor with this container active.
     */
    public void constructMod() {
        ModLoadingContext context = ModLoadingContext.get();
        context.setActiveContainer(this);
        try {
            for (Class<?> subscriber : subscribers()) {
                Mod.EventBusSubscriber sub = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? eventBus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
            modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct mod " + getModId(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + getModId(), e);
        } finally {
            context.setActiveContainer(null);
        }
    }

    /** Posts a lifecycle event on this mod's bus with this container active. */
    public void post(Event event) {
        ModLoadingContext context = ModLoadingContext.get();
        context.setActiveContainer(this);
        try {
            eventBus.post(event);
        } finally {
            context.setActiveContainer(null);
        }
    }

    /** Every @Mod.EventBusSubscriber class of the loaded mods, in name order; scanned once for all mods. */
    private static List<Class<?>> allSubscribers;

    private static synchronized List<Class<?>> allSubscribers() {
        if (allSubscribers == null) {
            List<Class<?>> found = new ArrayList<>(PluginScanner.find(Mod.EventBusSubscriber.class));
            found.sort(Comparator.comparing(Class::getName));
            allSubscribers = found;
        }
        return allSubscribers;
    }

    /** The subscribers under the mod class's package that name this mod (or no mod) and this side. */
    private List<Class<?>> subscribers() {
        String packagePrefix = modClass.getPackageName() + ".";
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> c : allSubscribers()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!c.getName().startsWith(packagePrefix) || !(sub.modid().isEmpty() || sub.modid().equals(getModId()))) continue;
            if (Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) found.add(c);
        }
        return found;
    }
}
