// Stand-in for Minecraft 1.20.1 (net.minecraft.locale.Language): the translation table, filled from every
// assets/<namespace>/lang/en_us.json on the class path; unknown keys give themselves.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.ClassPathPacks;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = table; }

    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadClassPath());
                l = instance;
            }
        }
        return l;
    }

    public String m_6834_(String key) { return m_118919_(key, key); }
    public String m_118919_(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public boolean m_6722_(String key) { return table.containsKey(key); }

    /** Reads a lang json (flat "key": "text") into the table. */
    private static void loadFrom(Reader reader, Map<String, String> into) {
        // Values are stored exactly as written, whereas Minecraft's loader rewrites %d and %f
        // style placeholders, numbered or not, to %s forms.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            into.put(e.getKey(), e.getValue().getAsString());
        }
    }

    private static Map<String, String> loadClassPath() {
        Map<String, String> table = new HashMap<>();
        for (PackResources pack : ClassPathPacks.all()) {
            for (String ns : pack.m_5698_(PackType.CLIENT_RESOURCES)) {
                IoSupplier<java.io.InputStream> file = pack.m_214146_(PackType.CLIENT_RESOURCES, new ResourceLocation(ns, "lang/en_us.json"));
                if (file == null) continue;
                try (Reader r = new InputStreamReader(file.m_247737_(), StandardCharsets.UTF_8)) {
                    loadFrom(r, table);
                } catch (Exception e) {
                    // A lang file that cannot be read throws here, while Minecraft's default
                    // loader logs the error and goes on.
                    throw new IllegalStateException("Cannot read " + ns + " lang file of " + pack.m_5542_(), e);
                }
            }
        }
        return table;
    }
}
