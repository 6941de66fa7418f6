/*
 * Checks recipe display-name editing end to end against the live recipe loader. It writes a
 * temporary recipe JSON with no name into the recipe directory and reloads. It then sends edit
 * requests through the non-public apply method of PktMachineEditorRecipeEdit, using fake players.
 * After each edit it reads the file back and compares the saved JSON, a fresh RecipeLoader,
 * snapshot codec roundtrips, recipe copies and the editor snapshot against what is expected, and
 * any failed check throws AssertionError through require. The finally block restores the menu,
 * deletes the temporary files and reloads the shared loader, so the test recipe is gone
 * afterwards.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeEdit;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.util.FakePlayer;

public final class RecipeDisplayNameRegressionChecks {
    private RecipeDisplayNameRegressionChecks() {}

    public static void run(ServerLevel level) throws Exception {
        MachineLoader machines = MachineReloadListener.getLoader();
        // Uses whichever machine the loader yields first; with no machines loaded, next() throws
        // NoSuchElementException before any file is written.
        String machine = machines.all().iterator().next().getRegistryName();
        // Creating the file inside the recipe directory is what lets the loader's load call find
        // it a few lines later.
        Path file = Files.createTempFile(ModDataHolder.INSTANCE.getRecipeDirectory().toPath(),
                "name-regression-", ".json");
        // The random suffix keeps the registry name from matching an existing recipe or one from
        // an earlier run.
        String id = "name_regression_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject json = new JsonObject();
        json.addProperty("machine", machine);
        json.addProperty("registryName", id);
        json.addProperty("recipeTime", 20);
        json.addProperty("priority", 17);
        JsonArray requirements = new JsonArray();
        JsonObject energy = new JsonObject();
        energy.addProperty("type", "modularmachinery:energy");
        energy.addProperty("io-type", "input");
        energy.addProperty("energyPerTick", 1);
        requirements.add(energy);
        json.add("requirements", requirements);
        // Local fake player whose m_20310_ returns true for every permission level, so it passes
        // the permission check.
        class OperatorFakePlayer extends FakePlayer {
            OperatorFakePlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        OperatorFakePlayer player = new OperatorFakePlayer(level, new GameProfile(UUID.randomUUID(),
                "RecipeNameTest"));
        // Kept so the finally block can put back the menu the fake player started with.
        AbstractContainerMenu originalMenu = player.f_36096_;
        // apply is not public, so it is reached by reflection, and later invoke calls pass null as
        // the target because it is static.
        Method apply = PktMachineEditorRecipeEdit.class.getDeclaredMethod(
                "apply", ServerPlayer.class, PktMachineEditorRecipeEdit.class);
        apply.setAccessible(true);
        try {
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
            MachineReloadListener.getRecipeLoader().load(machines);
            MachineRecipe original = MachineReloadListener.getRecipeLoader().getRecipe(id);
            // The written JSON has no displayName, so displayNameOrId must return the registry id
            // itself.
            require(original != null && original.displayNameOrId().equals(id), "old JSON must fall back to its ID");

            // Opening an editor menu matters: the later request sent after restoring originalMenu
            // is expected to be ignored.
            player.f_36096_ = new MenuMachineEditor(1, player.m_150109_(), "{\"machines\":[]}");
            PktMachineEditorRecipeEdit request = new PktMachineEditorRecipeEdit(
                    id, "&6&l合金冶炼&r & 零件", 80);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                PktMachineEditorRecipeEdit.encode(request, buffer);
                // Encodes and decodes through a real buffer, and the finally releases it even if
                // the check throws.
                require(PktMachineEditorRecipeEdit.decode(buffer).equals(request), "request roundtrip");
            } finally {
                buffer.release();
            }
            apply.invoke(null, player, request);

            JsonObject saved = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            require(saved.has("displayName") && saved.get("displayName").getAsString()
                            .equals("§6§l合金冶炼§r & 零件"),
                    "save must apply formatting but preserve ordinary ampersands");
            // Priority 17 and the energy requirement come from the original file and must survive
            // the edit unchanged.
            require(saved.get("registryName").getAsString().equals(id)
                            && saved.get("priority").getAsInt() == 17
                            && saved.get("requirements").equals(requirements)
                            && saved.get("recipeTime").getAsInt() == 80,
                    "save must retain identity and unrelated fields");

            // A new loader rereads the disk, so this check does not lean on in-memory state that
            // apply may have changed.
            RecipeLoader reloaded = new RecipeLoader();
            reloaded.load(machines);
            MachineRecipe named = reloaded.getRecipe(id);
            require(named != null && named.displayName().equals(saved.get("displayName").getAsString())
                            && named.recipeTime() == 80,
                    "disk reload must preserve the name and duration");
            JsonObject snapshot = RecipeSnapshotCodec.encode(named, Map.of());
            MachineRecipe client = RecipeSnapshotCodec.decode(snapshot);
            require(client.displayName().equals(named.displayName()) && client.registryName().equals(id),
                    "client snapshot must preserve display name and stable identity");
            // Chains three copy methods to show that each one carries the display name over.
            require(named.withPriority(1).withCommands(null)
                            .withMetadata(List.of(), false, true).displayName()
                            .equals(named.displayName()),
                    "metadata copies must keep display names");

            JsonObject editor = JsonParser.parseString(MachineEditorSnapshot.create(machines, reloaded))
                    .getAsJsonObject();
            boolean editorFound = false;
            // Walks every machine's recipe list; if several entries share the id, editorFound
            // reflects the last one.
            for (JsonElement m : editor.getAsJsonArray("machines")) {
                for (JsonElement recipe : m.getAsJsonObject().getAsJsonArray("recipes")) {
                    JsonObject entry = recipe.getAsJsonObject();
                    if (id.equals(entry.get("name").getAsString())) {
                        editorFound = named.displayName().equals(entry.get("displayName").getAsString())
                                && entry.get("editable").getAsBoolean();
                    }
                }
            }
            require(editorFound, "editor snapshot must contain the editable label");
            // Removing the field imitates a snapshot written before display names existed.
            snapshot.remove("displayName");
            require(RecipeSnapshotCodec.decode(snapshot).displayNameOrId().equals(id),
                    "old snapshots must still load");

            // Captures the file so three rejected requests can be shown to leave it identical: a
            // duration of 0, a 201-character name, and a valid request sent with no editor menu
            // open.
            String beforeRejected = Files.readString(file, StandardCharsets.UTF_8);
            apply.invoke(null, player, new PktMachineEditorRecipeEdit(id, "invalid", 0));
            apply.invoke(null, player, new PktMachineEditorRecipeEdit(id, "x".repeat(201), 20));
            player.f_36096_ = originalMenu;
            apply.invoke(null, player, request);
            require(Files.readString(file, StandardCharsets.UTF_8).equals(beforeRejected),
                    "invalid values and requests outside the editor must not write");
            // Denies every permission level, so holding an editor menu alone must not be enough to
            // write.
            class DeniedFakePlayer extends FakePlayer {
                DeniedFakePlayer(ServerLevel level, GameProfile name) {
                    super(level, name);
                }

                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            DeniedFakePlayer denied = new DeniedFakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "NameDenied"));
            denied.f_36096_ = new MenuMachineEditor(2, denied.m_150109_(), "{\"machines\":[]}");
            apply.invoke(null, denied, request);
            require(Files.readString(file, StandardCharsets.UTF_8).equals(beforeRejected),
                    "non-operators must not write");

            // Reopens the editor so the empty-name request passes the menu check.
            player.f_36096_ = new MenuMachineEditor(1, player.m_150109_(), "{\"machines\":[]}");
            // An empty name must remove the field rather than store an empty string.
            apply.invoke(null, player, new PktMachineEditorRecipeEdit(id, "", 80));
            require(!JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject().has("displayName"),
                    "clearing the name must remove the optional field");
            // Reloads the local loader only; the shared loader is reloaded in the finally block.
            reloaded.load(machines);
            require(reloaded.getRecipe(id).displayNameOrId().equals(id),
                    "cleared name must fall back after reload");
            Modularmachinery.LOG.info("[MMCE][recipe-name-regression] PASS: real save, stable ID, disk reload, formatting, snapshots, copies, clear/fallback, bounds and permissions");
        } finally {
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file);
            // Also deletes the sibling with the ".mmce.tmp" suffix, so no file with that name
            // stays in the recipe directory.
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".mmce.tmp"));
            // Reloading after the deletes drops the test recipe from the shared loader.
            MachineReloadListener.getRecipeLoader().load(machines);
        }
    }

    /**
     * Prefixes every message so a failure from these checks is easy to spot in logs.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Recipe display name: " + message);
        }
    }
}
