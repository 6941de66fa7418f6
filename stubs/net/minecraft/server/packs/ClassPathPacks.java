// Stand-in helper for the game's built-in packs (no such class in Minecraft): every folder or jar on the
// class path that holds assets/ or data/ is one pack, so the game's and the mods' files are all found.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class ClassPathPacks {
    private static List<PackResources> packs;

    private ClassPathPacks() {}

    /** The class path's packs, in class path order (opened once). */
    public static synchronized List<PackResources> all() {
        if (packs != null) return packs;
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) addRoot(Paths.get(entry).toAbsolutePath().normalize(), roots);
        }
        try {
            ClassLoader loader = ClassPathPacks.class.getClassLoader();
            for (String marker : new String[] {"assets", "data", "pack.mcmeta"}) {
                Enumeration<URL> urls = loader.getResources(marker);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url.getProtocol().equals("file")) {
                        addRoot(Paths.get(url.toURI()).getParent(), roots);
                    } else if (url.getProtocol().equals("jar")) {
                        String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                        addRoot(Paths.get(new URL(file).toURI()), roots);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the class path for packs", e);
        }
        List<PackResources> result = new ArrayList<>();
        for (Path root : roots) {
            FileSystem fs = null;
            Path base = root;
            try {
                if (Files.isRegularFile(root)) {
                    fs = FileSystems.newFileSystem(root, (ClassLoader) null);
                    base = fs.getPath("/");
                }
                if (Files.isDirectory(base.resolve("assets")) || Files.isDirectory(base.resolve("data"))) {
                    result.add(new PathPackResources(root.getFileName().toString(), base, true));
                } else if (fs != null) {
                    fs.close();
                }
            } catch (IOException | RuntimeException e) {
                // not a readable folder or zip: no pack
            }
        }
        packs = List.copyOf(result);
        return packs;
    }

    /** Adds a folder or jar, and the jars a jar's manifest Class-Path names (test runners use such jars). */
    private static void addRoot(Path path, Set<Path> roots) {
        if (!Files.exists(path) || !roots.add(path) || !Files.isRegularFile(path)) return;
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest mf = jar.getManifest();
            String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
            if (cp == null) return;
            for (String item : cp.trim().split("\\s+")) {
                if (item.isEmpty()) continue;
                try {
                    URL url = new URL(path.toUri().toURL(), item);
                    if (url.getProtocol().equals("file")) addRoot(Paths.get(url.toURI()).toAbsolutePath().normalize(), roots);
                } catch (Exception ignored) {
                    // not a local file
                }
            }
        } catch (IOException ignored) {
            // not a jar
        }
    }
}
