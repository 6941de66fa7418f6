/*
 * Runs an in-game regression pass over the machine editor's save protocol. It first checks the
 * acknowledgement state machine and the draft merge on their own. It then writes throwaway machine
 * and recipe JSON files with random names, sends each editor mutation through
 * PktMachineEditorRequest.process as a fake operator, and asserts two things: a success reply
 * carries a snapshot equal to the freshly reloaded server registry, and a rejected request leaves
 * the files untouched. The success and failure helpers read the player's menu from f_36096_, so a
 * MenuMachineEditor must be installed there before they are called. The finally block puts back
 * the player's menu, deletes fixture and temporary files and reloads.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeEdit;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementAdd;
import garsavel.modularmachinery.common.network.PktMachineEditorResult;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.util.FakePlayer;

public final class EditorSaveConfirmationRegressionChecks {
    /**
     * Private, so the class is used only through its static run entry point.
     */
    private EditorSaveConfirmationRegressionChecks() {
    }

    /**
     * Any failed require throws an AssertionError and ends the run. The two self-contained checks
     * run first, so a state-machine or merge failure aborts before any file is written to the data
     * directories.
     */
    public static void run(ServerLevel level) throws Exception {
        checkAcknowledgementOrdering();
        checkDraftRefresh();

        // A random UUID with its hyphens stripped makes the registry name unique for each run, so
        // the fixture cannot collide with real machines or with leftovers. The recipe name is
        // derived from it so both files can be found for cleanup.
        String machine = "save_confirmation_" + UUID.randomUUID().toString().replace("-", "");
        String recipe = machine + "_recipe";
        // Both paths are resolved before the try so the finally block can delete them even if a
        // check fails partway through.
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(machine + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(recipe + ".json");
        // Local subclass whose m_20310_ override returns true for every argument. The success
        // cases below depend on it, while DeniedFakePlayer further down returns false to reach the
        // rejected path.
        class OperatorFakePlayer extends FakePlayer {
            OperatorFakePlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        OperatorFakePlayer player = new OperatorFakePlayer(level, new GameProfile(UUID.randomUUID(), "EditorSaveTest"));
        // Saved so the finally block can restore whatever menu the fake player held before the
        // test replaced it.
        AbstractContainerMenu original = player.f_36096_;
        try {
            // This menu is never installed on the player. It only checks how acceptSnapshot
            // interacts with the pending save tracked by saves().
            MenuMachineEditor clientMenu =
                    new MenuMachineEditor(6, player.m_150109_(), "{\"machines\":[]}");
            clientMenu.acceptSnapshot(UUID.randomUUID(), "initial");
            // begin returns the operation id. While that id is pending, only a snapshot tagged
            // with the same id may replace the document.
            UUID pending = clientMenu.saves().begin();
            clientMenu.acceptSnapshot(UUID.randomUUID(), "wrong transfer");
            require(clientMenu.snapshot().equals("initial"),
                    "unrelated snapshot cannot replace an in-flight editor");
            clientMenu.acceptSnapshot(pending, "confirmed");
            // The matching snapshot arrived before the result, so once the result lands both
            // halves for the pending id are present and takeReady must report success.
            clientMenu.saves().receive(new EditorSaveState.Result(pending, true, "saved"));
            require(clientMenu.saves().takeReady().success() && clientMenu.snapshot().equals("confirmed"),
                    "menu receives matching authoritative document");
            // After completion the id is no longer pending, so even a snapshot carrying that same
            // id is ignored.
            clientMenu.acceptSnapshot(pending, "late duplicate");
            require(clientMenu.snapshot().equals("confirmed"),
                    "late snapshot cannot overwrite a completed operation");

            // Fixture machine with one stone part at x=1. It must load first because the recipe
            // requirement added later names it.
            Files.writeString(machineFile,
                    "{\"registryname\":\"" + machine + "\",\"localizedname\":\"Save Test\","
                            + "\"parts\":[{\"x\":1,\"y\":0,\"z\":0,\"elements\":\"minecraft:stone\"}]}",
                    StandardCharsets.UTF_8);
            // Synchronous reload so findByName sees the new file at once instead of after a later
            // reload.
            MachineReloadListener.reloadNow();
            require(MachineReloadListener.getLoader().findByName(machine) != null, "fixture machine loads");
            // Window id 7 matters: staleWindow below sends 8, while staleRevision sends 7 with an
            // old revision, so each of them differs from this menu in exactly one field.
            MenuMachineEditor menu = new MenuMachineEditor(7, player.m_150109_(), PktMachineEditorRequest.snapshot());
            // success and failure read the menu back from this field and cast it, so it must hold
            // this editor.
            player.f_36096_ = menu;

            // Every mutation type must be acknowledged only after its file and this server's
            // authoritative registry have been reloaded.
            success(player, new ModularmachineryNetwork.PktMachineEditorMachineEdit(machine, "&a确认保存"));
            // The loaded name is expected to come back with the '&a' prefix turned into '§a'.
            require(MachineReloadListener.getLoader().findByName(machine).getLocalizedName().equals("§a确认保存"),
                    "machine name reload precedes success");
            // No recipe file exists before this call and recipeFile is read later, so this energy
            // requirement add, naming the fixture machine with a duration of 40, is what creates
            // the recipe.
            success(player, new PktMachineEditorRequirementAdd(recipe, "energy", "", false,
                    32, 1F, machine, 40, "&6配方"));
            // Sets the display name and the duration of 80 that the loader check below expects.
            success(player, new PktMachineEditorRecipeEdit(recipe, "&b新名称", 80));
            // The same edit with 0 in place of 64 appears among the expected failures further
            // down.
            success(player, new ModularmachineryNetwork.PktMachineEditorEdit(recipe, 0, 64, 1F, ""));
            success(player, new PktMachineEditorRequirementAdd(recipe, "item", "minecraft:diamond",
                    true, 2, 0.5F, "", 20, ""));
            // After the energy and item adds the recipe holds two requirements. The check below
            // expects one, so this action with index 1 must leave a single requirement.
            success(player, new ModularmachineryNetwork.PktMachineEditorAction((byte) 3,
                    "", recipe, 1, "", false));
            // Reads from the recipe loader rather than the file, proving the values reached the
            // live registry and not just the disk.
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(recipe);
            require(loaded != null && loaded.recipeTime() == 80
                    && loaded.displayName().equals("§b新名称")
                    && loaded.requirements().size() == 1,
                    "acknowledged values are actually loaded");

            // Exact file text that every rejected request up to the missing-file case must leave
            // unchanged.
            String before = Files.readString(recipeFile, StandardCharsets.UTF_8);
            // Failures skip the wire roundtrip and must come back with no snapshot and a non-blank
            // message.
            failure(player, new ModularmachineryNetwork.PktMachineEditorEdit(recipe, 0, 0, 1F, ""));
            // Action 3 succeeded with index 1 above; with index 0 against the now
            // single-requirement recipe it is expected to be refused.
            failure(player, new ModularmachineryNetwork.PktMachineEditorAction((byte) 3,
                    "", recipe, 0, "", false));
            // The revision matches the open menu but window 8 does not, so only the window check
            // can reject it.
            PktMachineEditorRequest staleWindow = new PktMachineEditorRequest(
                    8, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()),
                    new PktMachineEditorRecipeEdit(recipe, "wrong window", 20));
            require(!PktMachineEditorRequest.process(player, staleWindow).result().success(),
                    "closed/different window cannot write");
            // Correct window 7 but a revision computed from a different document, so only the
            // revision check can reject it.
            PktMachineEditorRequest staleRevision = new PktMachineEditorRequest(
                    7, UUID.randomUUID(), EditorSaveState.revision("old document"),
                    new PktMachineEditorRecipeEdit(recipe, "stale", 20));
            require(!PktMachineEditorRequest.process(player, staleRevision).result().success(),
                    "stale document cannot overwrite new content");
            require(before.equals(Files.readString(recipeFile, StandardCharsets.UTF_8)),
                    "rejected requests leave file intact");

            // Identical to OperatorFakePlayer except that m_20310_ returns false, so that override
            // alone separates the two outcomes.
            class DeniedFakePlayer extends FakePlayer {
                DeniedFakePlayer(ServerLevel level, GameProfile name) {
                    super(level, name);
                }

                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            DeniedFakePlayer denied =
                    new DeniedFakePlayer(level, new GameProfile(UUID.randomUUID(), "SaveDenied"));
            // Gets its own editor with window 7 and the current snapshot, so window and revision
            // both match and only the m_20310_ result can cause the refusal.
            denied.f_36096_ = new MenuMachineEditor(7, denied.m_150109_(), menu.snapshot());
            failure(denied, new PktMachineEditorRecipeEdit(recipe, "denied", 20));
            require(before.equals(Files.readString(recipeFile, StandardCharsets.UTF_8)),
                    "permission failure does not write");

            // If the file disappears after the UI opens, a rewrite request must not synthesize it
            // from the displayed document.
            Files.delete(recipeFile);
            failure(player, new PktMachineEditorRecipeEdit(recipe, "missing file", 20));
            require(!Files.exists(recipeFile), "missing source is not recreated by an edit");

            // A malformed/unloadable source must not be replaced and confirmed merely because the
            // pending JSON serialized successfully.
            Files.writeString(recipeFile, "{", StandardCharsets.UTF_8);
            // The source is now the single character '{', which cannot be parsed. The edit must
            // fail and leave exactly that text.
            failure(player, new PktMachineEditorRecipeEdit(recipe, "bad JSON", 20));
            require(Files.readString(recipeFile).equals("{"), "malformed source is not replaced");
            Files.writeString(recipeFile, before, StandardCharsets.UTF_8);
            // The valid text is restored first, then rewritten with machine pointing at a name no
            // loader entry has, so the file parses but the recipe cannot load.
            JsonObject invalidSource = JsonParser.parseString(before).getAsJsonObject();
            invalidSource.addProperty("machine", "missing_machine");
            Files.writeString(recipeFile, invalidSource.toString(), StandardCharsets.UTF_8);
            // Here the write itself goes through but the reload rejects the recipe. The reply must
            // still be a failure, and its message must carry the marker checked next.
            PktMachineEditorRequest.Reply notLoaded = failure(
                    player, new PktMachineEditorRecipeEdit(recipe, "cannot load", 20));
            require(notLoaded.result().message().contains("文件已写入"),
                    "written-but-unloadable result must not claim success");
            Files.writeString(recipeFile, before, StandardCharsets.UTF_8);
            MachineReloadListener.reloadNow();
            // Good file back, registry reloaded and menu snapshot re-based, so the revision in the
            // next request matches the server document again.
            menu.setSnapshot(PktMachineEditorRequest.snapshot());

            // Delivery/network duplication of an identical packet must not append the requirement twice.
            PktMachineEditorRequest duplicate = request(menu,
                    new PktMachineEditorRequirementAdd(recipe, "fluid", "minecraft:water",
                            true, 1000, 1F, "", 20, ""));
            // The same request object, carrying the same operation UUID, is processed twice. The
            // second must be refused and leave the file exactly as the first left it.
            require(PktMachineEditorRequest.process(player, duplicate).result().success(),
                    "first request succeeds");
            String once = Files.readString(recipeFile, StandardCharsets.UTF_8);
            require(!PktMachineEditorRequest.process(player, duplicate).result().success()
                            && once.equals(Files.readString(recipeFile, StandardCharsets.UTF_8)),
                    "duplicate request must not append twice");

            // Action 2 with index -1 is expected to delete the recipe: afterwards neither the file
            // nor the loader entry may remain.
            success(player, new ModularmachineryNetwork.PktMachineEditorAction((byte) 2,
                    "", recipe, -1, "", false));
            require(!Files.exists(recipeFile)
                            && MachineReloadListener.getRecipeLoader().getRecipe(recipe) == null,
                    "recipe deletion is loaded before acknowledgement");
            // Action 1 with the machine name is expected to delete the machine, checked on both
            // disk and registry.
            success(player, new ModularmachineryNetwork.PktMachineEditorAction((byte) 1,
                    machine, "", -1, "", false));
            require(!Files.exists(machineFile) && MachineReloadListener.getLoader().findByName(machine) == null,
                    "machine deletion is loaded before acknowledgement");
            Modularmachinery.LOG.info("[MMCE][editor-save-confirmation-regression] PASS: all five "
                    + "mutations, actual disk/reload snapshots, failures, permissions, stale "
                    + "windows/revisions, duplicate requests and reply/snapshot ordering");
        } finally {
            // Runs even after an AssertionError. It restores the menu, removes both fixtures and
            // any leftover '.mmce.tmp' siblings, then reloads so the registry drops the fixture
            // entries.
            player.f_36096_ = original;
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(recipeFile);
            Files.deleteIfExists(machineFile.resolveSibling(machineFile.getFileName() + ".mmce.tmp"));
            Files.deleteIfExists(recipeFile.resolveSibling(recipeFile.getFileName() + ".mmce.tmp"));
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Uses the menu's f_38840_ as window id, a fresh operation UUID and the revision of the menu's
     * current snapshot, so the request matches the open editor unless the snapshot was changed in
     * between.
     */
    private static PktMachineEditorRequest request(MenuMachineEditor menu, Object mutation) {
        return new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), mutation);
    }

    /**
     * First round-trips the request through encode and decode so the wire format is exercised with
     * real data. It then requires a success reply with a snapshot, and finally round-trips the
     * result packet too.
     */
    private static PktMachineEditorRequest.Reply success(ServerPlayer player, Object mutation) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        PktMachineEditorRequest decoded;
        try {
            PktMachineEditorRequest.encode(request(menu, mutation), buffer);
            decoded = PktMachineEditorRequest.decode(buffer);
        } finally {
            // Unpooled buffers are reference-counted; releasing in finally frees them even if
            // decode throws.
            buffer.release();
        }
        PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player, decoded);
        require(reply.result().success() && reply.snapshot() != null,
                "success with refreshed document: " + reply.result().message());
        // Comparing with a freshly built PktMachineEditorRequest.snapshot() proves the reply
        // reflects the reloaded registry. The second half requires the menu to already hold that
        // snapshot when process returns.
        require(reply.snapshot().equals(PktMachineEditorRequest.snapshot())
                        && menu.snapshot().equals(reply.snapshot()),
                "acknowledgement reflects actual server registry");
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorResult.encode(reply.result(), buffer);
            require(PktMachineEditorResult.decode(buffer).equals(reply.result()),
                    "result wire roundtrip");
        } finally {
            buffer.release();
        }
        return reply;
    }

    /**
     * Calls process directly without the wire roundtrip. The reply is returned so callers can
     * inspect the failure message.
     */
    private static PktMachineEditorRequest.Reply failure(ServerPlayer player, Object mutation) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest.Reply reply =
                PktMachineEditorRequest.process(player, request(menu, mutation));
        require(!reply.result().success() && reply.snapshot() == null
                        && !reply.result().message().isBlank(),
                "failure has explicit cause and no success snapshot");
        return reply;
    }

    /**
     * Tests EditorSaveState alone: a successful save completes only once both a result and a
     * snapshot carrying the pending id have arrived, while a failed result completes it by itself.
     */
    private static void checkAcknowledgementOrdering() {
        EditorSaveState state = new EditorSaveState();
        UUID first = state.begin();
        state.receive(new EditorSaveState.Result(UUID.randomUUID(), true, "wrong reply"));
        require(state.takeReady() == null && state.pending(), "unrelated reply cannot unlock UI");
        state.receive(new EditorSaveState.Result(first, true, "saved"));
        require(state.takeReady() == null, "success waits for its snapshot");
        state.snapshotReceived(UUID.randomUUID());
        require(state.takeReady() == null, "unrelated snapshot cannot confirm save");
        state.snapshotReceived(first);
        // A second, failed result for the same id arrives after the first. The check expects
        // takeReady to still report success, so the first matching result is the one kept.
        state.receive(new EditorSaveState.Result(first, false, "late duplicate"));
        require(state.takeReady().success() && !state.pending(),
                "reply plus matching snapshot completes save");

        UUID second = state.begin();
        state.snapshotReceived(second);
        require(state.takeReady() == null, "snapshot alone cannot claim success");
        // first is already finished, so its late reply must not be taken as the result for second.
        state.receive(new EditorSaveState.Result(first, true, "late reply"));
        require(state.takeReady() == null, "late prior reply cannot finish next operation");
        state.receive(new EditorSaveState.Result(second, false, "rejected"));
        require(!state.takeReady().success() && !state.pending(), "failure unlocks without requiring snapshot");
    }

    /**
     * 'committed' is on both sides and must take the server's duration of 80 and drop newRecipe.
     * 'other_draft' is local only with newRecipe and must survive. 'deleted_on_server' is local
     * only without newRecipe and must be dropped.
     */
    private static void checkDraftRefresh() {
        String server = "{\"machines\":[{\"name\":\"test\",\"recipes\":"
                + "[{\"name\":\"committed\",\"duration\":80}]}]}";
        JsonObject local = JsonParser.parseString("{\"machines\":[{\"name\":\"test\",\"recipes\":["
                + "{\"name\":\"committed\",\"newRecipe\":true,\"duration\":20},"
                + "{\"name\":\"other_draft\",\"newRecipe\":true,\"duration\":100},"
                + "{\"name\":\"deleted_on_server\",\"duration\":20}]}]}").getAsJsonObject();
        // Serialized before the merge so the check can prove withLocalDrafts left the local object
        // unchanged.
        String before = local.toString();
        JsonArray merged = MachineEditorSnapshot.withLocalDrafts(server, local)
                .getAsJsonArray("machines").get(0).getAsJsonObject().getAsJsonArray("recipes");
        require(merged.size() == 2
                        && merged.get(0).getAsJsonObject().get("duration").getAsInt() == 80
                        && !merged.get(0).getAsJsonObject().has("newRecipe")
                        && merged.get(1).getAsJsonObject().get("name").getAsString().equals("other_draft")
                        && local.toString().equals(before),
                "refresh keeps unrelated drafts, accepts committed values and does not resurrect deleted entries");
    }

    /**
     * Prefixes every message so failures from this suite are recognisable in the log.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Editor save confirmation: " + message);
        }
    }
}
