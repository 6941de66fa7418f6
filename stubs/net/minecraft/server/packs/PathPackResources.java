// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.PathPackResources): a pack read from a folder
// (or from the root of an opened jar file system).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;

    /**
     * The builtin flag is ignored in this stub; Minecraft stores it for isBuiltin.
     */
    public PathPackResources(String name, Path root, boolean builtin) {
        this.name = name;
        this.root = root;
    }

    @Override public String m_5542_() { return name; }

    @Override public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        Path file = root.resolve(type.m_10305_()).resolve(id.m_135827_()).resolve(id.m_135815_());
        return Files.isRegularFile(file) ? IoSupplier.m_246697_(file) : null;
    }

    @Override public IoSupplier<InputStream> m_8017_(String... path) {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        return Files.isRegularFile(file) ? IoSupplier.m_246697_(file) : null;
    }

    @Override public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path nsRoot = root.resolve(type.m_10305_()).resolve(namespace);
        Path dir = nsRoot.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String rel = nsRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + rel);
                if (id != null) output.accept(id, IoSupplier.m_246697_(file));
            });
        } catch (IOException e) {
            // An I/O error during the walk throws here, unlike Minecraft, which logs it and keeps
            // what it found.
            throw new UncheckedIOException(e);
        }
    }

    @Override public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path dir = root.resolve(type.m_10305_());
        if (!Files.isDirectory(dir)) return namespaces;
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(Files::isDirectory).forEach(p -> {
                String ns = p.getFileName().toString().replace("/", "");
                if (ResourceLocation.m_135820_(ns + ":x") != null) namespaces.add(ns);
            });
        } catch (IOException e) {
            // Here too an I/O error throws, where Minecraft logs it and returns the namespaces
            // found so far.
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override public void close() {}
    @Override public String toString() { return "PathPackResources[" + name + " @ " + root.toUri() + "]"; }
}
