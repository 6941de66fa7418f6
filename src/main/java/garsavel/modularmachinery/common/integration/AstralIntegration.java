/*
 * Decides once, lazily, whether the loaded Astral Sorcery exposes the starlight receiver, network
 * helper and constellation handler classes and the two methods named below. It loads those classes
 * reflectively without initialising them and caches the answer. A missing class or method, or a
 * linkage failure, logs a warning and leaves the answer false.
 */
package garsavel.modularmachinery.common.integration;

import garsavel.modularmachinery.Modularmachinery;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

public final class AstralIntegration {

    /**
     * Null until the first call to available, then the cached result.
     */
    private static Boolean supported;

    public static boolean available() {
        if (supported == null) {
            // Setting false before probing means an unloaded mod or a failed probe caches false,
            // and the check is not repeated.
            supported = false;
            if (ModList.get().isLoaded("astralsorcery")) {
                try {
                    ClassLoader loader = AstralIntegration.class.getClassLoader();
                    // Passing false to Class.forName loads the class without running its static
                    // initialisers.
                    Class<?> receiver = Class.forName(
                            "garsavel.astralsorcery.common.starlight.IStarlightReceiver",
                            false,
                            loader);
                    // getMethod throws NoSuchMethodException when the name or parameter types
                    // differ, which is treated as unsupported.
                    receiver.getMethod(
                            "receiveStarlight",
                            double.class,
                            ResourceLocation.class);
                    Class<?> helper = Class.forName(
                            "garsavel.astralsorcery.common.starlight.StarlightNetworkHelper",
                            false,
                            loader);
                    helper.getMethod("removeNode", Level.class, BlockPos.class);
                    Class.forName(
                                    "garsavel.astralsorcery.common.constellation.world.ConstellationHandler",
                                    false,
                                    loader);
                    supported = true;
                } catch (ReflectiveOperationException | LinkageError ex) {
                    Modularmachinery.LOG.warn(
                            "[MMCE] Astral Sorcery lacks the verified community 1.20.1 API; providers remain placeholders",
                            ex);
                }
            }
        }
        return supported;
    }
}
