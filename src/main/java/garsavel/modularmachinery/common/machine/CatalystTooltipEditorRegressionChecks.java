/*
 * Drives the catalyst tooltip editor end to end on a live server level. A fake player with an
 * editor menu sends ingredient-group edits as request packets that are encoded and then decoded.
 * After each edit the checks compare the written recipe JSON, the reloaded runtime recipe, its
 * codec round trip and the editor snapshot. run performs one fixed sequence in which each step
 * depends on the file contents and the menu snapshot left by the step before, so the steps cannot
 * be reordered freely. The finally block restores the player's menu, deletes both temporary files
 * and reloads, so the test recipe is gone afterwards.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorIngredientGroup;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Holds static checks only; the private constructor blocks instances.
 */
public final class CatalystTooltipEditorRegressionChecks {
    private CatalystTooltipEditorRegressionChecks() {}

    /**
     * Throws AssertionError at the first failed expectation; the PASS line is logged only after
     * every step has passed.
     */
    public static void run(ServerLevel level) throws Exception {
        // A random suffix with hyphens removed keeps the recipe id, and so the file name, unique
        // for each run.
        String id = "catalyst_tooltip_" + UUID.randomUUID().toString().replace("-", "");
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        // This sibling path is never written on success; it is only checked to stay absent after a
        // rejected first save.
        Path invalidFile = file.resolveSibling(id + "_invalid.json");
        // Uses the first loaded machine; with no machines loaded, next() throws before any file is
        // touched.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        class TooltipPlayer extends FakePlayer {
            TooltipPlayer(ServerLevel level, GameProfile name) { super(level, name); }
            /**
             * Returns true for every permissionLevel, so this player passes the permission checks
             * that DeniedTooltipPlayer later fails.
             */
            @Override public boolean m_20310_(int permissionLevel) { return true; }
        }
        TooltipPlayer player = new TooltipPlayer(level, new GameProfile(UUID.randomUUID(), "CatalystTooltip"));
        // Kept so the finally block and the closed-window step can restore whatever container the
        // player had before.
        AbstractContainerMenu oldMenu = player.f_36096_;
        // Window id 33 is the same value saveClosed sends, so the closed-window rejection depends
        // on the open menu, not on the id.
        MenuMachineEditor menu = new MenuMachineEditor(33, player.m_150109_(), PktMachineEditorRequest.snapshot());
        player.f_36096_ = menu;
        try {
            JsonObject group = CatalystEditor.empty();
            group.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:diamond"));
            group.getAsJsonArray("modifiers").add(CatalystEditor.modifier());
            // Covers an ampersand code, a section-sign code, a translation key, an empty line, two
            // equal lines and a whitespace-only line, all of which must round trip unchanged.
            List<String> originals = List.of("literal &6 text", "§b旧颜色", "item.minecraft.diamond", "", "重复", "重复", "   ");
            setTips(group, originals);
            // Index -1 with a machine, duration 100 and display name makes this a first save that
            // creates the recipe file.
            save(player, new PktMachineEditorIngredientGroup(id, -1, group.toString(), machine, 100, "催化剂文字"), true);
            checkSnapshots(menu, id, originals);
            require(group.getAsJsonArray("tooltips").equals(catalyst(read(file)).get("tooltips")),
                "first requirement saves catalyst text");

            // Independent root settings and secondary requirements survive an owned draft.
            JsonObject source = read(file);
            JsonArray recipeTips = array(List.of("recipe-level note"));
            source.add("tooltips", recipeTips);
            source.addProperty("authorNote", "recipe metadata");
            catalyst(source).addProperty("authorNote", "catalyst metadata");
            catalyst(source).getAsJsonArray("items").get(0).getAsJsonObject().addProperty("authorNote", "candidate metadata");
            catalyst(source).getAsJsonArray("modifiers").get(0).getAsJsonObject().addProperty("authorNote", "modifier metadata");
            source.getAsJsonArray("requirements").add(BasicRequirementType.ITEM.create("minecraft:gold_ingot", true, 2, 1.0F));
            Files.writeString(file, source.toString());
            reload(menu);
            // Index 1 is the gold-ingot requirement just appended; the copy is compared later to
            // prove edits to the catalyst leave it alone.
            JsonElement unrelated = source.getAsJsonArray("requirements").get(1).deepCopy();

            JsonObject draft = draft(menu, id);
            // A draft without a tooltips key counts as omitted: the save must keep the existing
            // catalyst text, which checkSnapshots confirms.
            draft.remove("tooltips");
            save(player, edit(id, draft), true);
            checkSnapshots(menu, id, originals);
            draft = draft(menu, id);
            ArrayList<String> unchanged = new ArrayList<>();
            // Feeding each line's own editable form back through editedLine must return the raw
            // string exactly, so an untouched line is never rewritten.
            for (String raw : originals) unchanged.add(RecipeTooltipEditor.editedLine(
                raw, MachineNameFormatting.editable(raw)));
            setTips(draft, unchanged);
            save(player, edit(id, draft), true);
            require(catalyst(read(file)).get("tooltips").equals(array(originals)),
                "untouched ampersands/section codes/blanks/duplicates preserve exact strings");

            String before = Files.readString(file);
            ArrayList<String> local = new ArrayList<>(originals);
            // Trace: swap gives [diamond key, §b line, literal, "", 重复, 重复, "   "]; remove(4)
            // drops one duplicate; set(1) edits the §b line; add appends a seventh line.
            Collections.swap(local, 0, 2);
            local.remove(4);
            local.set(1, RecipeTooltipEditor.editedLine(local.get(1),
                "&6新的效果&r & 普通文字"));
            local.add("末行");
            draft = draft(menu, id);
            setTips(draft, local);
            // Merges without sending anything, so the file must stay byte-identical to before.
            JsonObject detached = CatalystEditor.merge(catalyst(read(file)), draft);
            // Changing the draft after the merge must not reach detached, which shows merge does
            // not keep references into the draft.
            draft.getAsJsonArray("tooltips").set(0, new JsonPrimitive("changed after merge"));
            require(RecipeTooltipEditor.read(detached).equals(local) && Files.readString(file).equals(before),
                "merge owns detached text; cancellation does not write");

            draft = draft(menu, id);
            setTips(draft, local);
            // Chance 0 is the lower edge and must be stored as 0, not dropped.
            draft.addProperty("chance", 0);
            draft.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("amount", 2);
            draft.getAsJsonArray("modifiers").get(0).getAsJsonObject().addProperty("multiplier", 0.25F);
            save(player, edit(id, draft), true);
            checkSnapshots(menu, id, local);
            // saved is the whole recipe and changed is its catalyst; the two require calls check
            // the root and the requirement separately.
            JsonObject saved = read(file), changed = catalyst(saved);
            require(saved.get("tooltips").equals(recipeTips) && saved.get("authorNote").equals(source.get("authorNote"))
                && saved.getAsJsonArray("requirements").get(1).equals(unrelated)
                && saved.get("recipeTime").getAsInt() == 100 && saved.get("displayName").getAsString().equals("催化剂文字"),
                "root tips/name/duration/other requirements remain independent");
            require(changed.get("chance").getAsFloat() == 0 && changed.get("authorNote").getAsString().equals("catalyst metadata")
                && changed.getAsJsonArray("items").get(0).getAsJsonObject().get("amount").getAsInt() == 2
                && changed.getAsJsonArray("items").get(0).getAsJsonObject().get("authorNote").getAsString().equals("candidate metadata")
                && changed.getAsJsonArray("modifiers").get(0).getAsJsonObject().get("multiplier").getAsFloat() == 0.25F
                && changed.getAsJsonArray("modifiers").get(0).getAsJsonObject().get("authorNote").getAsString().equals("modifier metadata")
                && !Files.readString(file).contains("editor-origin-index"),
                "text/candidate/chance/effect saved together with origin metadata");

            // The largest accepted inputs, 64 empty lines and 16 lines of 512 characters; the
            // invalid list below goes one past each limit (65, 513, 17).
            for (List<String> boundary : List.of(Collections.nCopies(64, ""), Collections.nCopies(16, "界".repeat(512)))) {
                draft = draft(menu, id);
                setTips(draft, boundary);
                save(player, edit(id, draft), true);
                checkSnapshots(menu, id, boundary);
            }

            // Snapshot of the file taken before the loop; every rejection below must leave it
            // byte-identical.
            before = Files.readString(file);
            JsonObject valid = draft(menu, id);
            // Rejected shapes: null, a bare string, arrays holding non-strings, lists over the
            // size limits, and lines holding newline, tab, carriage return or NUL.
            for (JsonElement invalid : List.of(
                JsonNull.INSTANCE, new JsonPrimitive("text"), JsonParser.parseString("[1]"), JsonParser.parseString("[true]"),
                JsonParser.parseString("[null]"), JsonParser.parseString("[{}]"), JsonParser.parseString("[[]]"),
                array(Collections.nCopies(65, "")), array(List.of("x".repeat(513))),
                array(Collections.nCopies(17, "x".repeat(512))), array(List.of("bad\nline")),
                array(List.of("bad\tline")), array(List.of("bad\rline")), array(List.of("bad\0line")))) {
                JsonObject bad = valid.deepCopy();
                bad.add("tooltips", invalid);
                save(player, edit(id, bad), false);
            }
            JsonObject bad = valid.deepCopy();
            // A catalyst marked as output is rejected.
            bad.addProperty("io-type", "output");
            save(player, edit(id, bad), false);
            bad = valid.deepCopy();
            // Origin index 999 points to no existing candidate, so the save must fail.
            bad.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("editor-origin-index", 999);
            save(player, edit(id, bad), false);
            require(Files.readString(file).equals(before), "invalid string types/bounds/direction/origin never write");

            bad = group.deepCopy();
            bad.add("tooltips", JsonParser.parseString("[false]"));
            // A first save with a boolean tooltip entry must fail before it creates a file.
            save(player, new PktMachineEditorIngredientGroup(id + "_invalid", -1, bad.toString(), machine, 20, ""), false);
            require(!Files.exists(invalidFile), "invalid first save creates no file");

            draft = draft(menu, id);
            // An explicit empty list clears the text, unlike the omitted key earlier, and the file
            // keeps an empty array.
            setTips(draft, List.of());
            save(player, edit(id, draft), true);
            checkSnapshots(menu, id, List.of());
            require(catalyst(read(file)).getAsJsonArray("tooltips").isEmpty(), "explicit empty clears source");
            // Removes the key on disk and reloads, then saves an unmodified draft; the key must
            // stay absent rather than come back as an empty array.
            JsonObject imported = read(file);
            catalyst(imported).remove("tooltips");
            Files.writeString(file, imported.toString());
            reload(menu);
            save(player, edit(id, draft(menu, id)), true);
            require(!catalyst(read(file)).has("tooltips"), "absent remains absent");

            // Built with the current revision, then made stale by the save that follows, so
            // processing it afterwards must fail.
            PktMachineEditorRequest stale = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), edit(id, draft(menu, id)));
            draft = draft(menu, id);
            setTips(draft, List.of("updated"));
            save(player, edit(id, draft), true);
            require(!PktMachineEditorRequest.process(player, stale).result().success(), "stale revision rejected");

            // Changes the file without reloading, so the menu revision no longer matches the disk
            // and the next save must be refused.
            JsonObject external = read(file);
            external.addProperty("authorNote", "external modification");
            Files.writeString(file, external.toString());
            save(player, edit(id, draft(menu, id)), false);
            require(read(file).equals(external), "external full-source changes protected before reload");
            // Reload after the check so the later permission and window steps start from the
            // external source.
            reload(menu);

            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name))
                .findFirst().orElseThrow();
            save(player, edit(readonly, group), false);
            class DeniedTooltipPlayer extends FakePlayer {
                DeniedTooltipPlayer(ServerLevel level, GameProfile name) { super(level, name); }
                @Override public boolean m_20310_(int permissionLevel) { return false; }
            }
            DeniedTooltipPlayer denied = new DeniedTooltipPlayer(
                level, new GameProfile(UUID.randomUUID(), "CatalystTipDeny"));
            // This menu shares the valid snapshot, so only the denied permission can cause the
            // rejection.
            denied.f_36096_ = new MenuMachineEditor(33, denied.m_150109_(), menu.snapshot());
            save(denied, edit(id, draft(menu, id)), false);
            // With the earlier container restored no editor menu is open, and saveClosed sends
            // window 33 with an empty revision.
            player.f_36096_ = oldMenu;
            saveClosed(player, edit(id, group));
            player.f_36096_ = menu;
            require(read(file).equals(external), "permission/read-only/closed-window rejection without source changes");

            Modularmachinery.LOG.info("[MMCE][catalyst-tooltip-editor-regression] PASS: real wire/first save/disk/reload/editor+runtime snapshots, ordered literal/legacy/new formatting/blanks/duplicates, detached cancel, omitted vs clear, separate recipe text, candidate/modifier metadata and combined edits, Unicode boundaries/type/size/control/origin/direction rejection, stale/external/read-only/permission/window guards; UI requires client verification");
        } finally {
            // Runs even after a failed check, so the player, the files and the loader state are
            // restored in every case.
            player.f_36096_ = oldMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(invalidFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Expects the catalyst to be requirement 0, and checks the loaded recipe, an encode/decode
     * copy made with an empty map, and the editor draft against the same list.
     */
    private static void checkSnapshots(MenuMachineEditor menu, String id, List<String> expected) {
        MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
        require(((RequirementCatalyst) loaded.requirements().get(0)).getTooltips().equals(expected), "runtime exact strings");
        require(((RequirementCatalyst) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded, Map.of()))
            .requirements().get(0)).getTooltips().equals(expected), "runtime codec exact strings");
        require(RecipeTooltipEditor.read(draft(menu, id)).equals(expected), "editor snapshot exact strings");
    }

    /**
     * Searches every machine's recipes in the menu snapshot by name, so it reflects what the
     * editor shows, not the file on disk.
     */
    private static JsonObject draft(MenuMachineEditor menu, String id) {
        for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) {
                    return IngredientGroupEditor.draft(catalyst(recipe.getAsJsonObject()));
                }
            }
        }
        // Reached only when the snapshot has no recipe with this id, for example when the last
        // save or reload did not take effect.
        throw new AssertionError("Missing catalyst tooltip snapshot");
    }

    /**
     * Assumes the catalyst is the first requirement, as both the first save and the file edits in
     * run arrange.
     */
    private static JsonObject catalyst(JsonObject source) {
        return source.getAsJsonArray("requirements").get(0).getAsJsonObject();
    }

    private static JsonArray array(List<String> lines) {
        JsonArray array = new JsonArray();
        lines.forEach(array::add);
        return array;
    }

    /**
     * Replaces any existing tooltips value instead of appending to it.
     */
    private static void setTips(JsonObject source, List<String> lines) {
        source.add("tooltips", array(lines));
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Reload first so the snapshot handed to the menu is built from the newly loaded recipes.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Index 0 with an empty machine, duration 20 and empty name targets the existing catalyst; run
     * checks that the recipe's duration stays 100 after such edits.
     */
    private static PktMachineEditorIngredientGroup edit(String id, JsonObject group) {
        return new PktMachineEditorIngredientGroup(id, 0, group.toString(), "", 20, "");
    }

    /**
     * Passes window 33 and an empty revision directly, since no editor menu is open to read them
     * from.
     */
    private static void saveClosed(FakePlayer player, Object mutation) {
        save(player, mutation, false, 33, "");
    }

    private static void save(FakePlayer player, Object mutation, boolean expected) {
        // The cast fails unless the player's open container is an editor menu, so callers must
        // open one first.
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        // The window id and revision come from the menu as it is now, so each call sends an
        // up-to-date revision unless the file changed outside the editor.
        save(player, mutation, expected, menu.f_38840_, EditorSaveState.revision(menu.snapshot()));
    }

    private static void save(FakePlayer player, Object mutation, boolean expected,
                             int window, String revision) {
        // The buffer is released in finally even when a check fails.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Each mutation is encoded and decoded, so the wire format is tested along with
            // processing.
            PktMachineEditorRequest.encode(new PktMachineEditorRequest(window, UUID.randomUUID(), revision, mutation), buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            // On success the reply must carry a snapshot, and the menu must already equal a fresh
            // server snapshot, which shows the reload happens before the reply.
            if (expected) require(reply.snapshot() != null
                && ((MenuMachineEditor) player.f_36096_).snapshot().equals(PktMachineEditorRequest.snapshot()),
                "reload precedes acknowledgement");
        } finally { buffer.release(); }
    }

    /**
     * Adds a common prefix so a failed check can be traced back to this set of checks.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError("Catalyst tooltip editor: " + message);
    }
}
