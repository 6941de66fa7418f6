// Stand-in for Forge (net.minecraftforge.fml.javafmlmod.FMLModContainer): constructs one @Mod class and wires its event subscribers.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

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
     * Registers the mod's @Mod.EventBusSubscriber classes (found on the class path under the mod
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

    private List<Class<?>> subscribers() {
        String packagePath = modClass.getPackageName().replace('.', '/');
        ClassLoader loader = modClass.getClassLoader();
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(packagePath))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    collect(fs.getPath("/" + packagePath), fs.getPath("/"), names);
                } else {
                    Path dir = Path.of(uri);
                    Path root = dir;
                    for (int i = 0; i < packagePath.split("/").length; i++) root = root.getParent();
                    collect(dir, root, names);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(getModId()))) continue;
            if (Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) found.add(c);
        }
        return found;
    }

    private static void collect(Path dir, Path root, Set<String> names) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            files.map(p -> root.relativize(p).toString())
                    .filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.'))
                    .forEach(names::add);
        }
    }
}
