// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.repository.Pack): a named pack that can be opened,
// with its type and place in the stack.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private final String id;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final Position position;

    private Pack(String id, ResourcesSupplier resources, PackType type, Position position) {
        this.id = id;
        this.resources = resources;
        this.type = type;
        this.position = position;
    }

    /** Opens the pack to read its pack.mcmeta; null (pack left out) when it has none or it is not valid. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                                 Position position, PackSource source) {
        // The title, required flag and source are dropped here, while Minecraft's Pack keeps them.
        try (PackResources pack = resources.m_247679_(id)) {
            IoSupplier<java.io.InputStream> meta = pack.m_8017_("pack.mcmeta");
            if (meta == null) return null;
            try (Reader r = new InputStreamReader(meta.m_247737_(), StandardCharsets.UTF_8)) {
                JsonObject section = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("pack");
                // Only pack_format is checked here; Minecraft also requires a description and
                // leaves the pack out without one.
                return section != null && section.has("pack_format") ? new Pack(id, resources, type, position) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public PackType type() { return type; }
    public Position m_10451_() { return position; }
    public PackResources m_10445_() { return resources.m_247679_(id); }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String id);
    }

    public enum Position { TOP, BOTTOM }
}
