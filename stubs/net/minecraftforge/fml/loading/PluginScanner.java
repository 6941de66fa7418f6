// Stand-in for the annotation scan Forge's mod loader does (its scan data): finds the classes that carry an
// annotation in the class-path roots (folders or jars) that hold a Forge mod (META-INF/mods.toml).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PluginScanner {
    private PluginScanner() {
    }

    public static List<Class<?>> find(Class<? extends Annotation> annotation) {
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Paths.get(entry);
            try {
                if (Files.isDirectory(root) && Files.exists(root.resolve("META-INF/mods.toml"))) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            check(Files.readAllBytes(file), root.relativize(file).toString(), descriptor, annotation, found);
                        }
                    }
                } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                    try (ZipFile jar = new ZipFile(root.toFile())) {
                        if (jar.getEntry("META-INF/mods.toml") == null) {
                            continue;
                        }
                        for (ZipEntry e : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                            try (InputStream in = jar.getInputStream(e)) {
                                check(in.readAllBytes(), e.getName(), descriptor, annotation, found);
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // an unreadable class-path entry holds no plugins we can load
            }
        }
        return found;
    }

    private static void check(byte[] bytes, String file, byte[] descriptor, Class<? extends Annotation> annotation, List<Class<?>> found) {
        // A byte search for the annotation's descriptor picks the candidate classes. Each
        // candidate is then loaded without being initialized, and it is kept only when the
        // annotation is visible at run time. Forge's scan instead reads annotations from the
        // bytecode and loads no class.
        if (indexOf(bytes, descriptor) < 0) {
            return;
        }
        String name = file.substring(0, file.length() - ".class".length()).replace('\\', '.').replace('/', '.');
        try {
            Class<?> type = Class.forName(name, false, PluginScanner.class.getClassLoader());
            if (type.isAnnotationPresent(annotation)) {
                found.add(type);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // a class that cannot be loaded here is not a usable plugin
        }
    }

    private static int indexOf(byte[] bytes, byte[] needle) {
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (bytes[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
