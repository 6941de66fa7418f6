/*
 * Generates two packs on disk beside the machinery directory for the dedicated controllers listed
 * by DedicatedControllers.entries(): client assets and server data. Each is offered to the pack
 * finder event. Every file is rewritten on each call, copied from templates bundled in the mod jar
 * or built as JSON, so only the entries present when the event fires are covered. Any I/O failure
 * or missing template becomes an IllegalStateException, and a pack is only offered once all its
 * files were written.
 */
package garsavel.modularmachinery.common.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.data.ModDataHolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ControllerResourcePack {

    private ControllerResourcePack() {}

    public static void addPacks(AddPackFindersEvent event) {
        // Server data packs are handled by addDataPack and client resources below; every other
        // pack type is ignored.
        if (event.getPackType() == PackType.SERVER_DATA) {
            addDataPack(event);
            return;
        }
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;

        Path root = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().getParent()
                .resolve("generated_controller_assets");
        try {
            write(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"MMC dedicated controller fallback models\"}}");
            for (DedicatedControllers.Entry entry : DedicatedControllers.entries()) {
                // Each dedicated controller reuses the blockstate of the generic controller or the
                // generic factory controller, chosen by its factory flag.
                String base = entry.factory() ? "blockfactorycontroller" : "blockcontroller";
                String path = entry.block().getId().m_135815_();
                try (InputStream in = ControllerResourcePack.class.getResourceAsStream(
                        "/assets/modularmachinery/blockstates/" + base + ".json")) {
                    // A missing template aborts the whole pack build instead of leaving one
                    // controller without a blockstate.
                    if (in == null) throw new IllegalStateException("Missing controller base model " + base);
                    write(root.resolve("assets/modularmachinery/blockstates/" + path + ".json"),
                            new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // The item model is a child of the generic base block model, e.g. base
                // "blockcontroller" gives parent "modularmachinery:block/blockcontroller".
                JsonObject model = new JsonObject();
                model.addProperty("parent", "modularmachinery:block/" + base);
                write(root.resolve("assets/modularmachinery/models/item/" + path + ".json"), model.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build dedicated controller resource pack", e);
        }

        // The pack is placed at the bottom position, so packs above it take precedence over these
        // fallback models, and it is only offered when creation yields a pack.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_("modularmachinery:controllers",
                    Component.m_237113_("MMC Controller Models"), true,
                    id -> new PathPackResources(id, root, true), PackType.CLIENT_RESOURCES,
                    Pack.Position.BOTTOM, PackSource.f_10528_);
            if (pack != null) consumer.accept(pack);
        });
    }

    private static void addDataPack(AddPackFindersEvent event) {
        Path root = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().getParent()
                .resolve("generated_controller_data");
        try {
            write(root.resolve("pack.mcmeta"),
                    "{\"pack\":{\"pack_format\":15,\"description\":\"MMC controller loot and tool tags\"}}");
            JsonArray values = new JsonArray();
            for (DedicatedControllers.Entry entry : DedicatedControllers.entries()) {
                String path = entry.block().getId().m_135815_();
                String base = entry.factory() ? "blockfactorycontroller" : "blockcontroller";
                try (InputStream in = ControllerResourcePack.class.getResourceAsStream(
                        "/data/modularmachinery/loot_tables/blocks/" + base + ".json")) {
                    if (in == null) throw new IllegalStateException("Missing controller loot " + base);
                    // The base id inside the loot table is swapped for the controller's own id.
                    // For example, with base "blockcontroller" and path "foo_controller",
                    // "modularmachinery:blockcontroller" becomes
                    // "modularmachinery:foo_controller".
                    write(root.resolve("data/modularmachinery/loot_tables/blocks/" + path + ".json"),
                            new String(in.readAllBytes(), StandardCharsets.UTF_8)
                                    .replace("modularmachinery:" + base, "modularmachinery:" + path));
                }
            }
            // Every registered block in the modularmachinery and modularmagic namespaces is
            // collected, not only the dedicated controllers.
            for (Block block : ForgeRegistries.BLOCKS) {
                ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
                if (key != null && (key.m_135827_().equals("modularmachinery") ||
                        key.m_135827_().equals("modularmagic"))) values.add(key.toString());
            }
            // Any needs_iron_tool file in the generated tree is removed, so that tag is no longer
            // supplied by this pack.
            Files.deleteIfExists(root.resolve("data/minecraft/tags/blocks/needs_iron_tool.json"));
            JsonObject tag = new JsonObject();
            // With replace false, these values merge into the same tags from other packs instead
            // of replacing them.
            tag.addProperty("replace", false);
            tag.add("values", values);
            // Both tags get the same block list, so each collected block is tagged both as mined
            // by pickaxe and as needing a stone tool.
            write(root.resolve("data/minecraft/tags/blocks/mineable/pickaxe.json"), tag.toString());
            write(root.resolve("data/minecraft/tags/blocks/needs_stone_tool.json"), tag.toString());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build dedicated controller data pack", e);
        }
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_("modularmachinery:controller_data",
                    Component.m_237113_("MMC Controller Data"), true,
                    id -> new PathPackResources(id, root, true), PackType.SERVER_DATA,
                    Pack.Position.BOTTOM, PackSource.f_10528_);
            if (pack != null) consumer.accept(pack);
        });
    }

    /**
     * Parent directories are created first; an existing file at the path is overwritten.
     */
    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }
}
