// Stand-in for JEI's mod class (mod id "jei"): finds the @JeiPlugin classes and, once the client has joined a world,
// runs their registration steps and hands them the runtime; stops when the client leaves.
package mezz.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.JeiRegistration;
import mezz.jei.library.JeiRuntime;
import net.minecraftforge.fml.loading.PluginScanner;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("jei")
public class JustEnoughItems {
    private static List<IModPlugin> plugins;
    private static JeiRuntime runtime;

    public JustEnoughItems() {
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> stop());
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END && getRuntime() == null && Minecraft.m_91087_().f_91074_ != null) {
                start();
            }
        });
    }

    private static synchronized List<IModPlugin> plugins() {
        if (plugins == null) {
            plugins = new ArrayList<>();
            for (Class<?> type : PluginScanner.find(JeiPlugin.class)) {
                try {
                    plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("cannot create JEI plugin " + type.getName(), e);
                }
            }
        }
        return plugins;
    }

    /** The running JEI, or null before start and after stop. */
    public static synchronized JeiRuntime getRuntime() {
        return runtime;
    }

    /** Builds a fresh runtime from every plugin's registrations and hands it to the plugins. */
    public static synchronized JeiRuntime start() {
        stop();
        JeiRuntime fresh = new JeiRuntime();
        JeiRegistration registration = new JeiRegistration(fresh);
        List<IModPlugin> all = plugins();
        all.forEach(p -> p.registerItemSubtypes(registration));
        all.forEach(p -> p.registerCategories(registration));
        all.forEach(p -> p.registerRecipes(registration));
        all.forEach(p -> p.registerRecipeCatalysts(registration));
        all.forEach(p -> p.registerGuiHandlers(registration));
        runtime = fresh;
        all.forEach(p -> p.onRuntimeAvailable(fresh));
        return fresh;
    }

    public static synchronized void stop() {
        if (runtime != null) {
            runtime = null;
            plugins().forEach(IModPlugin::onRuntimeUnavailable);
        }
    }
}
