// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.PackResources): one pack's files under
// assets/<ns>/... and data/<ns>/...
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The file, or null when the pack has none. */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id);
    /** Every file under <type>/<namespace>/<path>/, with its id (namespace : path from the namespace folder). */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);
    Set<String> m_5698_(PackType type);
    /** A file at the pack's root (e.g. pack.mcmeta), or null. */
    IoSupplier<InputStream> m_8017_(String... path);
    String m_5542_();
    @Override void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}
}
