/*
 * Runs an end-to-end check of the recipe tooltip editor against a throwaway recipe and two machine
 * files written to the data directories. A fake player holding a MenuMachineEditor sends option
 * edits through PktMachineEditorRequest, and each step then reads back the JSON source, the
 * reloaded MachineRecipe and the editor snapshot. The steps share the same file and menu, so their
 * order matters: each save moves the menu's revision on, and later steps start from the file state
 * that earlier steps left. The finally block restores the player's previous menu, deletes every
 * written file and reloads, even when a check fails.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeOptions;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.util.FakePlayer;

public final class RecipeTooltipEditorRegressionChecks {
    private RecipeTooltipEditorRegressionChecks() {
    }

    public static void run(ServerLevel level) throws Exception {
        // Dashes are stripped from a random UUID so repeated runs never collide with each other or
        // with real recipe names.
        String id = "tooltip_editor_" + UUID.randomUUID().toString().replace("-", "");
        String other = id + "_other";
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        Path machineDir = ModDataHolder.INSTANCE.getMachineryDirectory().toPath();
        Path machineFile = machineDir.resolve(id + ".json");
        Path otherFile = machineDir.resolve(other + ".json");
        RegressionPlayer player = new RegressionPlayer(level, new GameProfile(UUID.randomUUID(), "TooltipEditor"));
        // The menu held in f_36096_ before the run is kept so that the finally block can put it
        // back after the test menu has replaced it.
        AbstractContainerMenu oldMenu = player.f_36096_;
        try {
            // A minimal machine definition gives the recipe a valid owner, and the copy gives the
            // shared-owner step a second machine.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            Files.writeString(otherFile, Files.readString(machineFile));

            JsonObject source = new JsonObject();
            source.addProperty("machine", id);
            source.addProperty("registryName", id);
            source.addProperty("recipeTime", 20);
            source.addProperty("authorNote", "preserve recipe metadata");
            source.addProperty("priority", -3);
            source.addProperty("cancelIfPerTickFails", true);
            source.addProperty("maxThreads", 2);
            source.addProperty("threadName", "worker");
            source.addProperty("parallelized", false);
            source.addProperty("loadJEI", false);
            JsonArray requirements = new JsonArray();
            JsonObject input = BasicRequirementType.ITEM.create("minecraft:coal", false, 1, 1F);
            input.add("nbt", JsonParser.parseString("{\"quality\":\">=3\"}"));
            input.addProperty("authorNote", "input metadata");
            requirements.add(input);
            JsonObject catalyst = CatalystEditor.empty();
            catalyst.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:diamond"));
            JsonArray catalystTips = new JsonArray();
            catalystTips.add("independent catalyst notes");
            catalyst.add("tooltips", catalystTips);
            requirements.add(catalyst);
            source.add("requirements", requirements);
            Files.writeString(file, source.toString());
            MachineReloadListener.reloadNow();
            MenuMachineEditor menu = new MenuMachineEditor(32, player.m_150109_(), PktMachineEditorRequest.snapshot());
            player.f_36096_ = menu;

            // With no tooltips key in the source, the editor must show an empty list, and saving
            // that empty list must not add the key.
            require(RecipeOptionsEditor.read(snapshot(menu, id)).tooltips().isEmpty(), "omitted tooltip list defaults empty");
            save(player, edit(id, List.of()), true);
            require(!read(file).has("tooltips"), "empty omitted field stays omitted");

            // The fixture covers a literal ampersand, a legacy § code, translation keys, an empty
            // line, a duplicate pair and a whitespace-only line, so that no normalisation can pass
            // unnoticed.
            List<String> originals = List.of("literal &6 remains", "§b旧格式", "item.minecraft.diamond",
                    "未知的翻译键.example", "", "重复", "重复", "   ");
            JsonArray array = new JsonArray();
            originals.forEach(array::add);
            JsonObject imported = source.deepCopy();
            imported.add("tooltips", array);
            Files.writeString(file, imported.toString());
            reload(menu);
            RecipeOptionsEditor.Options options = RecipeOptionsEditor.read(snapshot(menu, id));
            require(options.tooltips().equals(originals), "snapshot retains translation keys/blanks/duplicates/order");

            ArrayList<String> unchanged = new ArrayList<>();
            for (String raw : originals) {
                // Running each raw line through editable and back through editedLine simulates
                // opening a line and leaving it unedited, which must give back the original
                // string.
                unchanged.add(RecipeTooltipEditor.editedLine(raw, MachineNameFormatting.editable(raw)));
            }
            save(player, edit(id, unchanged), true);
            require(read(file).get("tooltips").equals(array), "untouched legacy format and ampersands save byte-for-byte as strings");

            // Only ampersand-plus-code sequences become §: "&6" and "&r" convert, while the "& "
            // before ordinary text stays as written.
            String colored = RecipeTooltipEditor.editedLine("", "&6金色&r & 普通文字");
            require(colored.equals("§6金色§r & 普通文字"), "newly edited color codes convert without ordinary ampersands");

            ArrayList<String> draft = new ArrayList<>(originals);
            // Index 3 held the unknown translation key; after the swap of 0 and 2 and the removal
            // at 5, the first "重复" is gone, the second is kept, and "最后一行" is added at the end.
            draft.set(3, colored);
            Collections.swap(draft, 0, 2); // reorder
            draft.remove(5); // delete
            draft.add("最后一行");
            JsonObject local = RecipeOptionsEditor.merge(imported, "&a说明配方", 80,
                    new RecipeOptionsEditor.Options(-3, true, "worker", 2, false, false, draft));
            // The draft is mutated after merge, and the check that follows requires that neither
            // the file nor the imported object was touched before any save.
            draft.set(0, "changed after snapshot");
            require(read(file).get("tooltips").equals(array) && !imported.has("displayName"), "sub-draft changes never write source before save");
            ArrayList<String> detached = new ArrayList<>(originals);
            // Clearing the list passed to the constructor must not change the Options, which shows
            // that Options keeps its own copy.
            RecipeOptionsEditor.Options immutable = new RecipeOptionsEditor.Options(-3, true, "worker", 2, false, false, detached);
            detached.clear();
            require(immutable.tooltips().equals(originals), "options own defensive tooltip copy");

            List<String> desired = RecipeTooltipEditor.read(local);
            save(player, edit(id, desired), true);
            JsonObject saved = read(file);
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            // The edit payload carries the same priority, cancel flag, thread name, thread count
            // and the two false flags as the source, so only the name, time and tooltips may
            // differ after the save.
            require(loaded.tooltips().equals(desired) && loaded.displayName().equals("§a说明配方")
                    && loaded.recipeTime() == 80 && loaded.priority() == -3 && loaded.cancelOnPerTickFailure()
                    && loaded.threadName().equals("worker") && loaded.maxThreads() == 2 && !loaded.parallelized()
                    && !loaded.loadJEI(), "one save updates name/time/tooltips and preserves all advanced policies");
            require(saved.get("requirements").equals(requirements) && saved.get("authorNote").equals(source.get("authorNote")),
                    "NBT, catalyst notes and metadata untouched");
            // The tooltips must survive both a runtime encode/decode round trip and a fresh editor
            // snapshot.
            require(RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded, Map.of())).tooltips().equals(desired)
                    && RecipeOptionsEditor.read(snapshot(menu, id)).tooltips().equals(desired),
                    "ordered text survives runtime and editor codecs");

            // Count boundary: the maximum number of empty lines is kept.
            save(player, edit(id, java.util.Collections.nCopies(64, "")), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(id).tooltips().size() == 64, "64 empty entries retain source spacing");

            // Per-line and total Unicode boundaries.
            List<String> boundary = java.util.Collections.nCopies(16, "界".repeat(512));
            save(player, edit(id, boundary), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(id).tooltips().equals(boundary),
                    "per-line 512 and total 8192 Unicode boundary survives wire");

            String before = Files.readString(file);
            // Each entry breaks exactly one limit: 65 lines, a 513-character line, a total of
            // 17×512=8704, one control character, or a null line.
            ArrayList<List<String>> invalid = new ArrayList<>(List.of(
                    java.util.Collections.nCopies(65, ""),
                    List.of("x".repeat(513)),
                    java.util.Collections.nCopies(17, "x".repeat(512)),
                    List.of("bad\nline"), List.of("bad\rline"), List.of("bad\tline"), List.of("bad\0line")));
            // The null case uses Arrays.asList because List.of rejects null elements.
            invalid.add(Arrays.asList((String) null));
            for (List<String> lines : invalid) {
                // The request object goes straight to process without encoding, so this reaches
                // the server-side validation rather than the wire decoder.
                require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(menu.f_38840_,
                        UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), edit(id, lines)))
                        .result().success(), "invalid tooltip payload rejected on server");
            }
            require(Files.readString(file).equals(before), "invalid payloads never write source");

            // A forged payload cannot supply tooltip entries until the list length itself is trusted.
            for (int count : List.of(-1, 65)) {
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    // The earlier fields are written in the order decode reads them, so the
                    // decoder reaches the count; their values only need to get past decoding.
                    buffer.m_130072_(id, 256);
                    buffer.m_130072_("", 200);
                    buffer.m_130130_(20);
                    buffer.writeInt(0);
                    buffer.writeBoolean(false);
                    buffer.m_130072_("", 256);
                    buffer.writeInt(-1);
                    buffer.writeBoolean(true);
                    buffer.writeBoolean(true);
                    buffer.m_130130_(count);
                    boolean rejected = false;
                    try {
                        PktMachineEditorRecipeOptions.decode(buffer);
                    } catch (IllegalArgumentException expected) {
                        rejected = true;
                    }
                    require(rejected, "invalid wire count rejected before list allocation");
                } finally {
                    buffer.release();
                }
            }

            save(player, edit(id, List.of()), true);
            // Unlike the step that left an omitted field omitted, clearing a list that existed
            // must write an explicit empty array.
            require(read(file).getAsJsonArray("tooltips").isEmpty(), "clear all leaves explicit empty list");

            // Listing two machines makes the recipe shared; the editor then exposes it as the
            // _sub_0 and _sub_1 variants, and editing one must reach the other while the owners
            // array stays unchanged.
            JsonObject shared = read(file);
            JsonArray owners = new JsonArray();
            owners.add(id); owners.add(other);
            shared.add("machine", owners);
            Files.writeString(file, shared.toString());
            reload(menu);
            save(player, edit(id + "_sub_0", desired), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(id + "_sub_1").tooltips().equals(desired)
                    && read(file).get("machine").equals(owners), "shared variants receive same text");

            shared = read(file);
            // The file is changed on disk without a reload, so the menu's revision is stale, and
            // the save must fail and leave the file exactly as written.
            shared.addProperty("authorNote", "external edit");
            Files.writeString(file, shared.toString());
            save(player, edit(id + "_sub_0", List.of("must not overwrite")), false);
            require(read(file).equals(shared), "full-source external changes protected");

            reload(menu);
            // The first loaded recipe whose source is not editable is used; orElseThrow fails the
            // run if no such recipe exists.
            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                    .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name)).findFirst().orElseThrow();
            save(player, edit(readonly, List.of("denied")), false);
            Modularmachinery.LOG.info("[MMCE][recipe-tooltip-editor-regression] PASS: real wire/atomic source save/reload/editor/runtime codecs, ordered add/edit/delete/clear text, translation keys/Unicode/legacy/new formatting/blanks/duplicates, immutable drafts, name+time+advanced settings, NBT/catalyst notes/shared owners, length/count/total/control/null/wire bounds and external/read-only rejection; client preview+JEI need client verification");
        } finally {
            player.f_36096_ = oldMenu;
            for (Path path : List.of(file, machineFile, otherFile)) Files.deleteIfExists(path);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * The file is parsed fresh on each call, so the checks see what is on disk and not a cached
     * object.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        // After the reload the menu's snapshot is replaced, so that later saves carry a revision
        // that matches the server.
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes array in the menu's snapshot for the given name, and raises
     * AssertionError if it is absent.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) return recipe.getAsJsonObject();
            }
        }
        throw new AssertionError("Missing tooltip editor snapshot");
    }

    private static PktMachineEditorRecipeOptions edit(String id, List<String> lines) {
        // The fixed values stand apart from the source only in name and time (80 instead of 20),
        // and the policy fields match the source, so one save is seen to change exactly those plus
        // the tooltips.
        return new PktMachineEditorRecipeOptions(id, "&a说明配方", 80, -3, true, "worker", 2, false, false, lines);
    }

    /**
     * The request is encoded into a real buffer and decoded again, so every save also tests the
     * wire codec before process runs.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                    EditorSaveState.revision(menu.snapshot()), mutation), buffer);
            var reply = PktMachineEditorRequest.process(player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            // On success the reply must carry a snapshot, and the menu must already hold the
            // server's current snapshot, which shows that the reload happened before the reply.
            if (expected) require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()), "reload precedes confirmation");
        } finally {
            buffer.release();
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError("Recipe tooltip editor: " + message);
    }

    /**
     * m_20310_ answers true for every permissionLevel, so no save in the run is denied for lack of
     * permission.
     */
    private static final class RegressionPlayer extends FakePlayer {
        private RegressionPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_20310_(int permissionLevel) {
            return true;
        }
    }
}
