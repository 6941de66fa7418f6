/*
 * Works out at startup which machines get their own controller block and item, registers them, and
 * answers lookups over the result. register() merges names from a JSON manifest beside the
 * machinery directory with the machine files found on disk. It registers a plain controller for
 * each name and a factory controller where enabled, then writes the merged set back to the
 * manifest, so a recorded name stays registered while that file exists. DEFINITIONS and ENTRIES
 * are static and filled only by register(), so the lookups see nothing before it runs. Display
 * names and colours prefer the currently loaded machine over the startup definition.
 */
package garsavel.modularmachinery.common.registry;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.BlockFactoryController;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegistryObject;

public final class DedicatedControllers {

    /**
     * factory here records whether the machine should also get a factory controller.
     */
    public record Definition(String name, String displayName, int color, boolean factory) {}
    /**
     * Entry.factory marks which variant this entry is, so a machine with a factory gets two
     * entries that share one Definition.
     */
    public record Entry(Definition definition, boolean factory,
                        RegistryObject<? extends BlockController> block,
                        RegistryObject<? extends Item> item) {}

    /**
     * A TreeMap keeps names sorted, so registration order and manifest order do not depend on file
     * discovery order.
     */
    private static final Map<String, Definition> DEFINITIONS = new TreeMap<>();
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private DedicatedControllers() {}

    public static List<Entry> entries() {
        return Collections.unmodifiableList(ENTRIES);
    }

    /**
     * Returns null for any block that is not a BlockController.
     */
    public static String binding(Block block) {
        return block instanceof BlockController controller ? controller.getDedicatedMachine() : null;
    }

    public static Definition definition(String name) {
        return DEFINITIONS.get(name);
    }

    public static void register() {
        ModDataHolder data = ModDataHolder.INSTANCE;
        data.setup(FMLPaths.CONFIGDIR.get().toFile());
        if (data.requiresDefaultMachinery()) data.copyDefaultMachinery();

        Path manifest = data.getMachineryDirectory().toPath().getParent()
                .resolve("controller-registry.json");
        // The manifest is read before the machine files, so machines whose files were removed
        // still get their blocks. A duplicate name or an unreadable manifest stops startup.
        if (Files.exists(manifest)) {
            try (BufferedReader reader = Files.newBufferedReader(manifest, StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject object = element.getAsJsonObject();
                    Definition d = parse(object);
                    if (DEFINITIONS.putIfAbsent(d.name(), d) != null) {
                        throw new IllegalArgumentException("Duplicate machine " + d.name());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + manifest +
                        "; restore this controller registry before opening existing worlds", e);
            }
        }

        boolean defaultFactory = startupFactoryDefault();
        // The discovery result is cast unchecked to a list of File for the MACHINE type.
        for (File file : (List<File>) (List) MachineLoader.discoverDirectory(data.getMachineryDirectory())
                .get(MachineLoader.FileType.MACHINE)) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A machine file without registryname gets a token derived from the file as its
                // name.
                if (!json.has("registryname")) json.addProperty("registryname", MachineLoader.machineFileToken(file));
                Definition parsed = parse(json);
                // The machine file wins for name, display name and colour, but the factory flag
                // only ever turns on. For example, manifest has-factory true, file false and the
                // config default off still gives true.
                Definition old = DEFINITIONS.get(parsed.name());
                DEFINITIONS.put(parsed.name(), new Definition(parsed.name(), parsed.displayName(),
                        parsed.color(), parsed.factory() || defaultFactory || old != null && old.factory()));
            } catch (Exception e) {
                Modularmachinery.LOG.error("[MMC] Cannot register controllers from {}: {}", file, e.toString());
            }
        }

        // Ids already claimed by the static block and item registries are collected so that add()
        // can detect collisions with them.
        Set<String> ids = new HashSet<>();
        RegistryBlocks.BLOCKS.getEntries().forEach(r -> ids.add(r.getId().m_135815_()));
        RegistryItems.ITEMS.getEntries().forEach(r -> ids.add(r.getId().m_135815_()));
        for (Definition definition : DEFINITIONS.values()) {
            add(definition, false, ids);
            if (definition.factory()) add(definition, true, ids);
        }

        // All definitions, including those only in the manifest, are written back through a
        // sibling .tmp file moved over the manifest. A plain replace is used when an atomic move
        // is not supported.
        try {
            JsonArray json = new JsonArray();
            for (Definition d : DEFINITIONS.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("registryname", d.name());
                object.addProperty("localizedname", d.displayName());
                // Colour is stored as six upper-case hex digits, e.g. 0x00FF00 becomes "00FF00",
                // which parse() reads back unchanged.
                object.addProperty("color", String.format(Locale.ROOT, "%06X", d.color()));
                object.addProperty("has-factory", d.factory());
                json.add(object);
            }
            Path temp = manifest.resolveSibling(manifest.getFileName() + ".tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json),
                    StandardCharsets.UTF_8);
            try {
                Files.move(temp, manifest, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, manifest, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot preserve controller registry " + manifest, e);
        }
        Modularmachinery.LOG.info("[MMC] Registered {} dedicated controllers for {} machine identities",
                ENTRIES.size(), DEFINITIONS.size());
    }

    public static Definition parse(JsonObject json) {
        String name = json.get("registryname").getAsString();
        // Names are limited to lower-case letters, digits and "_./-", and may not start with "/"
        // or contain "..", e.g. "foo/bar" passes and "../foo" throws.
        if (!name.matches("[a-z0-9_./-]+") || name.startsWith("/") || name.contains("..")) {
            throw new IllegalArgumentException("Invalid machine registryname: " + name);
        }
        String display = json.has("localizedname") ? json.get("localizedname").getAsString() : name;
        int color = Config.machineColor();
        if (json.has("color")) {
            String hex = json.get("color").getAsString();
            // A colour that is not one to six hex digits is ignored and the configured machine
            // colour is kept, with no error.
            if (hex.matches("[a-fA-F0-9]{1,6}")) color = Integer.parseInt(hex, 16);
        }
        // A missing has-factory means no factory controller.
        return new Definition(name, display, color,
                json.has("has-factory") && json.get("has-factory").getAsBoolean());
    }

    /**
     * Reads the factory default straight from the common TOML file: a missing file gives false, an
     * absent key gives false, and an unreadable file throws.
     */
    private static boolean startupFactoryDefault() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("modularmachinery-common.toml");
        if (!Files.isRegularFile(path)) return false;
        try (CommentedFileConfig config = CommentedFileConfig.of(path)) {
            config.load();
            return config.getOrElse("factory-system.enable-factory-controller-bydefault", false);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read factory registration setting from " + path, e);
        }
    }

    /**
     * The registry id gets a suffix by variant, e.g. "foo" becomes "foo_controller" or
     * "foo_factory_controller". Reusing an id already in ids throws.
     */
    private static void add(Definition definition, boolean factory, Set<String> ids) {
        String id = definition.name() + (factory ? "_factory_controller" : "_controller");
        if (!ids.add(id)) {
            throw new IllegalStateException("Dedicated controller registry collision: modularmachinery:" + id);
        }
        // Block and item are deferred suppliers; the item's supplier calls block.get(), so the
        // block must be registered before the item is built.
        RegistryObject<BlockController> block = RegistryBlocks.BLOCKS.register(id,
                () -> factory
                        ? new BlockFactoryController(RegistryBlocks.componentProperties(), definition.name())
                        : new BlockController(RegistryBlocks.componentProperties(), definition.name()));
        RegistryObject<BlockItem> item = RegistryItems.ITEMS.register(id,
                () -> new BlockItem(block.get(), new Item.Properties()) {
                    // The item's display name is taken from its block through m_49954_.
                    @Override
                    public Component m_7626_(ItemStack stack) {
                        return block.get().m_49954_();
                    }
                });
        ENTRIES.add(new Entry(definition, factory, block, item));
    }

    /**
     * The generic block comes first, followed by every dedicated block of the same variant.
     */
    public static Block[] validBlocks(boolean factory, Block generic) {
        List<Block> blocks = new ArrayList<>();
        blocks.add(generic);
        ENTRIES.stream().filter(e -> e.factory() == factory).forEach(e -> blocks.add(e.block().get()));
        return blocks.toArray(Block[]::new);
    }

    public static Component displayName(String machineName, boolean factory) {
        // A loaded machine's localized name is used first, then the startup display name, then the
        // raw machine name.
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(machineName);
        Definition startup = DEFINITIONS.get(machineName);
        String name = machine != null ? machine.getLocalizedName() :
                startup != null ? startup.displayName() : machineName;
        return Component.m_237110_(factory ? "block.modularmachinery.dedicated_factory"
                        : "block.modularmachinery.dedicated_controller",
                Component.m_264568_("machine.modularmachinery." + machineName + ".name", name));
    }

    public static int color(String name) {
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(name);
        Definition startup = DEFINITIONS.get(name);
        // The loaded machine's colour is masked to its low 24 bits; with no machine and no
        // definition the result is white, 0xFFFFFF.
        return machine != null ? machine.getDefinedColor() & 0xFFFFFF :
                startup != null ? startup.color() : 0xFFFFFF;
    }

    /**
     * Returns the matching dedicated controllers' default states followed by both generic
     * controllers' default states, in an unmodifiable list.
     */
    public static List<BlockState> controllerStates(String name) {
        ArrayList<BlockState> states = new ArrayList<>();
        for (Entry e : ENTRIES) {
            if (e.definition().name().equals(name)) states.add(e.block().get().m_49966_());
        }
        states.add(RegistryBlocks.blockController.get().m_49966_());
        states.add(RegistryBlocks.blockFactoryController.get().m_49966_());
        return List.copyOf(states);
    }

    public static ItemStack stackOrGeneric(String name, boolean factory) {
        ItemStack stack = stack(name, factory);
        // An empty result from stack() falls back to the generic controller or the generic factory
        // controller item.
        return stack.m_41619_() ? new ItemStack(factory ? (ItemLike) RegistryBlocks.blockFactoryController.get() :
                (ItemLike) RegistryBlocks.blockController.get()) : stack;
    }

    /**
     * Returns a new stack of the first entry matching both name and variant, or the empty
     * ItemStack.f_41583_ when none matches.
     */
    public static ItemStack stack(String name, boolean factory) {
        for (Entry entry : ENTRIES) {
            if (entry.factory() == factory && entry.definition().name().equals(name)) {
                return new ItemStack(entry.item().get());
            }
        }
        return ItemStack.f_41583_;
    }
}
