/*
 * Runs an end-to-end server-side regression check of the basic requirement editor. It calls the
 * packet handlers directly through reflection, using fake players, and then inspects the recipe
 * JSON on disk, a fresh RecipeLoader, the client snapshot codec and the editor snapshot. run
 * creates a recipe file under a random id, appends item, fluid and energy requirements in both
 * directions, edits and deletes them, and confirms that rejected requests leave the file
 * byte-identical. checkReselection covers resource replacement on that same file. The first failed
 * check throws AssertionError, and the finally block still restores the player's menu, deletes the
 * test files and reloads the shared recipe loader.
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
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementAdd;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.util.FakePlayer;

public final class BasicRequirementEditorRegressionChecks {

    private BasicRequirementEditorRegressionChecks() {}

    /**
     * Needs at least one loaded machine, because iterator().next() throws on an empty collection.
     * Every check runs in sequence on one file, so a later check's baseline depends on all earlier
     * writes having succeeded.
     */
    public static void run(ServerLevel level) throws Exception {
        MachineLoader machines = MachineReloadListener.getLoader();
        String machine = machines.all().iterator().next().getRegistryName();
        // Removing the hyphens from a random UUID gives a fresh id per run,
        // "requirements_regression_" followed by 32 hex digits, so no existing recipe file is
        // targeted.
        String id = "requirements_regression_" + UUID.randomUUID().toString().replace("-", "");
        Path root = ModDataHolder.INSTANCE.getRecipeDirectory().toPath();
        Path file = root.resolve(id + ".json");
        // This sibling path is used later to prove that a file already on disk, which no loader
        // has read, is never overwritten by a new-recipe request.
        Path collision = root.resolve(id + "_collision.json");
        // Its override answers true for every permission level, so requests from this player pass
        // the handlers' permission check; DeniedPlayer below is the same class answering false.
        class RegressionPlayer extends FakePlayer {
            RegressionPlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        RegressionPlayer player = new RegressionPlayer(level, new GameProfile(
                UUID.randomUUID(), "RequirementsTest"));
        // The player's current menu is kept so it can be put back both for the "no editor open"
        // check and in finally.
        AbstractContainerMenu originalMenu = player.f_36096_;
        player.f_36096_ = new MenuMachineEditor(1, player.m_150109_(), "{\"machines\":[]}");
        // Each apply is looked up as a static method taking a ServerPlayer and the packet, which
        // is why invoke passes null as the receiver.
        Method add = handler(PktMachineEditorRequirementAdd.class);
        Method edit = handler(ModularmachineryNetwork.PktMachineEditorEdit.class);
        Method action = handler(ModularmachineryNetwork.PktMachineEditorAction.class);
        try {
            // Only this first request carries real recipe properties: the machine, a recipe time
            // of 73 and a display name using the '&6' colour code, which the check below expects
            // on disk as '§6'.
            PktMachineEditorRequirementAdd first = new PktMachineEditorRequirementAdd(id, "item",
                    "minecraft:iron_ingot", false, 4, 1.0F, machine, 73, "&6测试配方");
            // Encoding and then decoding through a Netty buffer checks that the wire codec
            // reproduces an equal packet; releasing in finally frees the buffer even when the
            // check throws.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                PktMachineEditorRequirementAdd.encode(first, buffer);
                require(PktMachineEditorRequirementAdd.decode(buffer).equals(first), "request roundtrip");
            } finally { buffer.release(); }
            add.invoke(null, player, first);
            require(Files.isRegularFile(file), "first confirmed requirement creates file");
            JsonObject saved = read(file);
            require(saved.get("registryName").getAsString().equals(id)
                    && saved.get("machine").getAsString().equals(machine)
                    && saved.get("recipeTime").getAsInt() == 73
                    && saved.get("displayName").getAsString().equals("§6测试配方"),
                    "draft name, duration and identity persist");
            // expected mirrors the saved requirements array in insertion order, starting with the
            // iron ingot input sent by the first request.
            JsonArray expected = new JsonArray();
            expected.add(BasicRequirementType.ITEM.create("minecraft:iron_ingot", false, 4, 1.0F));
            // Inputs come first and skip ITEM, because the first request already added an item
            // input; outputs then add every type. With the three types named in the check
            // messages, this gives 1 + 2 + 3 = 6 requirements. The resulting order is 0 item in, 1
            // fluid in, 2 energy in, 3 item out, 4 fluid out, 5 energy out.
            for (boolean output : new boolean[]{false, true}) {
                for (BasicRequirementType type : BasicRequirementType.values()) {
                    if (!output && type == BasicRequirementType.ITEM) continue;
                    String resource = type == BasicRequirementType.ITEM ? "minecraft:gold_ingot" :
                            type == BasicRequirementType.FLUID ? "minecraft:water" : "";
                    int amount = type == BasicRequirementType.ITEM ? 3 :
                            type == BasicRequirementType.FLUID ? 1250 : 96;
                    float chance = type == BasicRequirementType.ENERGY ? 1F : 0.25F;
                    // Appends pass an empty machine and name and a recipe time of 20; the check
                    // after the loop proves these do not overwrite the stored 73 and display name.
                    add.invoke(null, player, new PktMachineEditorRequirementAdd(
                            id, type.key, resource, output, amount, chance, "", 20, ""));
                    expected.add(type.create(resource, output, amount, chance));
                }
            }
            saved = read(file);
            require(saved.getAsJsonArray("requirements").equals(expected),
                    "all three types in both directions saved exactly");
            require(saved.get("recipeTime").getAsInt() == 73
                    && saved.get("displayName").getAsString().equals("§6测试配方"),
                    "append retains recipe properties");
            // A new loader is used instead of the shared one, so the result reflects only what is
            // on disk.
            RecipeLoader reloaded = new RecipeLoader();
            reloaded.load(machines);
            MachineRecipe recipe = reloaded.getRecipe(id);
            require(recipe != null && recipe.requirements().size() == 6
                    && reloaded.isSourceEditable(id), "new recipe loads with all six requirements and remains editable");
            MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
            require(decoded.requirements().size() == 6 && decoded.recipeTime() == 73,
                    "client recipe snapshot roundtrip");
            // Only the properties present in each expected requirement are compared, so extra
            // fields in an editor entry are allowed, while a missing or changed field fails.
            JsonObject editor = JsonParser.parseString(MachineEditorSnapshot.create(machines, reloaded)).getAsJsonObject();
            boolean found = false;
            for (JsonElement m : editor.getAsJsonArray("machines"))
                for (JsonElement r : m.getAsJsonObject().getAsJsonArray("recipes")) {
                    JsonObject entry = r.getAsJsonObject();
                    if (id.equals(entry.get("name").getAsString())) {
                        found = entry.get("editable").getAsBoolean()
                                && entry.getAsJsonArray("requirements").size() == 6;
                        for (int i = 0; i < expected.size(); i++) {
                            JsonObject actual = entry.getAsJsonArray("requirements").get(i).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> property : expected.get(i).getAsJsonObject().entrySet())
                                require(property.getValue().equals(actual.get(property.getKey())), "editor retains " + property.getKey());
                        }
                    }
                }
            require(found, "reopening editor retains requirements");
            // Edits address requirements by index with an empty resource. Index 1 is the fluid
            // input (2500 mB, chance 0.5) and index 2 is the energy input, whose amount is stored
            // as energyPerTick (512).
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 1, 2500, 0.5F, ""));
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 2, 512, 1F, ""));
            saved = read(file);
            require(saved.getAsJsonArray("requirements").get(1).getAsJsonObject().get("amount").getAsInt() == 2500
                    && saved.getAsJsonArray("requirements").get(1).getAsJsonObject().get("chance").getAsFloat() == 0.5F
                    && saved.getAsJsonArray("requirements").get(2).getAsJsonObject().get("energyPerTick").getAsInt() == 512,
                    "existing edit handler updates mB, probability and FE/t");
            // This runs before the baseline below is taken, so the metadata and replacements it
            // writes are part of that baseline.
            checkReselection(file, id, player, edit, machines);
            // The raw text is kept so that later rejection checks compare the file byte for byte,
            // not just as equal JSON.
            String before = Files.readString(file, StandardCharsets.UTF_8);
            String[][] invalidResources = {
                    {"item", "minecraft:air"}, {"item", "missing:unknown"},
                    {"fluid", "minecraft:empty"}, {"fluid", "missing:unknown"},
                    {"fluid", "INVALID ID"}, {"unknown", ""}
            };
            // Each request must be rejected: the resource ids are unusable or unknown for their
            // type, and "unknown" is not a type key. The next two loops send energy amounts of 0,
            // -1 and Integer.MAX_VALUE, then chances below 0, above 1 or not finite.
            for (String[] invalid : invalidResources)
                add.invoke(null, player, new PktMachineEditorRequirementAdd(
                        id, invalid[0], invalid[1], false, 1, 1F, "", 20, ""));
            for (int invalid : new int[]{0, -1, Integer.MAX_VALUE})
                add.invoke(null, player, new PktMachineEditorRequirementAdd(
                        id, "energy", "", false, invalid, 1F, "", 20, ""));
            for (float invalid : new float[]{-1F, 1.1F, Float.NaN, Float.POSITIVE_INFINITY})
                add.invoke(null, player, new PktMachineEditorRequirementAdd(
                        id, "fluid", "minecraft:water", false, 1000, invalid, "", 20, ""));
            // An item amount of 65 is sent through both add and edit, and both must be rejected.
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id, "item", "minecraft:stone", false, 65, 1F, "", 20, ""));
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 65, 1F, ""));
            // Re-sending the very first request must leave the file unchanged, as the comparison
            // below requires.
            add.invoke(null, player, first);
            player.f_36096_ = originalMenu; // without the editor menu open the request must be ignored
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id, "energy", "", false, 100, 1F, "", 20, ""));
            player.f_36096_ = new MenuMachineEditor(1, player.m_150109_(), "{\"machines\":[]}");
            // Even with an editor menu open, this player's add must not write, because its
            // permission override answers false.
            class DeniedPlayer extends FakePlayer {
                DeniedPlayer(ServerLevel level, GameProfile name) {
                    super(level, name);
                }

                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            DeniedPlayer denied = new DeniedPlayer(level, new GameProfile(
                    UUID.randomUUID(), "ReqDenied"));
            denied.f_36096_ = new MenuMachineEditor(2, denied.m_150109_(), "{\"machines\":[]}");
            add.invoke(null, denied, new PktMachineEditorRequirementAdd(
                    id, "energy", "", false, 100, 1F, "", 20, ""));
            require(before.equals(Files.readString(file, StandardCharsets.UTF_8)),
                    "invalid values, collisions and denied requests must not write");
            // The marker is not valid recipe JSON and no loader has seen this file; the new-recipe
            // add aimed at its id must leave the text exactly as written.
            String marker = "author file must not be replaced";
            Files.writeString(collision, marker, StandardCharsets.UTF_8);
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id + "_collision", "energy", "", false, 1, 1F, machine, 20, ""));
            require(Files.readString(collision, StandardCharsets.UTF_8).equals(marker),
                    "unloaded existing file must not be overwritten");
            // After the file is deleted, three new-recipe adds each carry one bad property: an
            // unknown machine, a recipe time of 0, or a 201-character display name. None of them
            // may create the file.
            Files.delete(collision);
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id + "_collision", "energy", "", false, 1, 1F, "missing_machine", 20, ""));
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id + "_collision", "energy", "", false, 1, 1F, machine, 0, ""));
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    id + "_collision", "energy", "", false, 1, 1F, machine, 20, "x".repeat(201)));
            require(!Files.exists(collision), "invalid new recipe properties must not create a file");
            // The check needs at least one recipe that the reloaded loader reports as not
            // source-editable; an add aimed at it must leave this test's file untouched.
            java.util.Optional<MachineRecipe> readonly = reloaded.getByMachine().values().stream()
                    .flatMap(java.util.Collection::stream)
                    .filter(r -> !reloaded.isSourceEditable(r.registryName()))
                    .findFirst();
            require(readonly.isPresent(), "suite includes generated readonly recipes");
            add.invoke(null, player, new PktMachineEditorRequirementAdd(
                    readonly.orElseThrow().registryName(), "energy", "", false, 1, 1F, "", 20, ""));
            require(before.equals(Files.readString(file, StandardCharsets.UTF_8)),
                    "readonly request leaves author file intact");
            // Action code 3 with indices 5 down to 1 removes five of the six requirements. Going
            // in descending order keeps each remaining index valid as the later entries shift.
            for (int i = 5; i > 0; i--)
                action.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorAction(
                        (byte)3, "", id, i, "", false));
            before = Files.readString(file, StandardCharsets.UTF_8);
            // Removing the last remaining requirement must be refused. The file must stay
            // byte-identical and keep exactly one entry.
            action.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorAction(
                    (byte)3, "", id, 0, "", false));
            require(before.equals(Files.readString(file, StandardCharsets.UTF_8))
                    && read(file).getAsJsonArray("requirements").size() == 1,
                    "last requirement cannot leave an unloadable empty file");
            // The same loader is reloaded, so the final check reads the post-delete file from
            // disk.
            reloaded.load(machines);
            require(reloaded.getRecipe(id) != null && reloaded.getRecipe(id).requirements().size() == 1,
                    "edited and deleted requirements survive disk reload");
            Modularmachinery.LOG.info("[MMCE][basic-requirement-editor-regression] PASS: three types, both directions, first-save creation, wire/disk/editor snapshots, edits/deletes, resource reselection/draft cancellation, metadata retention, bounds, readonly, collisions and permissions");
        } finally {
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file);
            // The sibling with the ".mmce.tmp" suffix is removed too, in case a write left one
            // behind.
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".mmce.tmp"));
            Files.deleteIfExists(collision);
            // Reloading the shared loader after the deletions means the test recipe is no longer
            // held in memory.
            MachineReloadListener.getRecipeLoader().load(machines);
        }
    }

    /**
     * Before any edit, it adds "priority" and two fields that no editor manages to every
     * requirement, so each later whole-file equality proves that edits keep unrelated fields. Each
     * round checks three things: the picker only changes a detached draft, choosing alone writes
     * nothing, and a codec round-tripped edit changes only the resource property.
     */
    private static void checkReselection(Path file, String id, ServerPlayer player, Method edit,
                                         MachineLoader machines) throws Exception {
        JsonObject source = read(file);
        source.addProperty("priority", 17);
        for (JsonElement entry : source.getAsJsonArray("requirements")) {
            entry.getAsJsonObject().addProperty("parallelizeUnaffected", true);
            entry.getAsJsonObject().addProperty("authorNote", "keep this field");
        }
        Files.writeString(file, source.toString(), StandardCharsets.UTF_8);
        // Pairs each index with a replacement of its own kind: 0 and 3 are item requirements, 1
        // and 4 are fluid requirements. The energy entries at 2 and 5 have no resource.
        int[] indices = {0, 1, 3, 4};
        String[] replacements = {"minecraft:copper_ingot", "minecraft:lava", "minecraft:diamond", "minecraft:lava"};
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            JsonObject before = read(file);
            JsonObject original = before.getAsJsonArray("requirements").get(index).getAsJsonObject();
            JsonObject untouched = original.deepCopy();
            // key gives the property name that holds this requirement's resource; the expected
            // file below sets only that property.
            String key = RequirementResourceSelection.key(original);
            JsonObject draft = RequirementResourceSelection.replace(original, replacements[i]);
            require(original.equals(untouched) && !original.get(key).equals(draft.get(key)),
                    "picker edits a detached draft; cancellation leaves original unchanged");
            require(read(file).equals(before), "choosing a resource alone must not write a file");
            // The request reuses the original amount and chance, so the resource is the only thing
            // it changes.
            int amount = original.get("amount").getAsInt();
            float chance = original.get("chance").getAsFloat();
            ModularmachineryNetwork.PktMachineEditorEdit request =
                    new ModularmachineryNetwork.PktMachineEditorEdit(
                            id, index, amount, chance, replacements[i]);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            ModularmachineryNetwork.PktMachineEditorEdit decoded;
            try {
                ModularmachineryNetwork.PktMachineEditorEdit.encode(request, buffer);
                decoded = ModularmachineryNetwork.PktMachineEditorEdit.decode(buffer);
            } finally { buffer.release(); }
            edit.invoke(null, player, decoded);
            JsonObject expected = before.deepCopy();
            expected.getAsJsonArray("requirements").get(index).getAsJsonObject()
                    .addProperty(key, replacements[i]);
            require(read(file).equals(expected),
                    "replacement changes only the resource, preserving IO, quantity, chance and metadata");
        }
        RecipeLoader reloaded = new RecipeLoader();
        reloaded.load(machines);
        JsonObject snapshot = JsonParser.parseString(MachineEditorSnapshot.create(machines, reloaded)).getAsJsonObject();
        boolean found = false;
        for (JsonElement machine : snapshot.getAsJsonArray("machines"))
            for (JsonElement entry : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                JsonObject recipe = entry.getAsJsonObject();
                if (!id.equals(recipe.get("name").getAsString())) continue;
                found = true;
                for (int i = 0; i < indices.length; i++) {
                    JsonObject requirement = recipe.getAsJsonArray("requirements").get(indices[i]).getAsJsonObject();
                    require(requirement.get(RequirementResourceSelection.key(requirement)).getAsString()
                            .equals(replacements[i]), "reopening editor after disk reload retains each replacement");
                }
            }
        require(found, "reselected recipe remains loadable");
        String beforeRejected = Files.readString(file, StandardCharsets.UTF_8);
        // Index 0 is an item requirement and index 1 a fluid requirement, so each list also
        // includes an id of the other kind; index 2 is energy, which takes no resource at all.
        // None of these edits may write.
        for (String invalid : new String[]{"minecraft:air", "missing:item", "minecraft:water", "INVALID ID"})
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 4, 1F, invalid));
        for (String invalid : new String[]{"minecraft:empty", "missing:fluid", "minecraft:iron_ingot", "INVALID ID"})
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 1, 2500, 0.5F, invalid));
        edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 2, 512, 1F, "minecraft:water"));
        require(Files.readString(file, StandardCharsets.UTF_8).equals(beforeRejected),
                "invalid/cross-type replacements and energy resource requests must not write");

        // Each round builds an advanced selector on requirement 0: a legacy "item" string, or an
        // "nbt" or "nbt-display" object. canReplace must reject it, and a replacement edit must
        // leave the written JSON as it is.
        for (String field : new String[]{"legacy", "nbt", "nbt-display"}) {
            JsonObject advanced = JsonParser.parseString(beforeRejected).getAsJsonObject();
            JsonObject requirement = advanced.getAsJsonArray("requirements").get(0).getAsJsonObject();
            if (field.equals("legacy")) requirement.addProperty("item", "ingotIron");
            else requirement.add(field, JsonParser.parseString("{\"quality\":\"3\"}"));
            require(!RequirementResourceSelection.canReplace(requirement), "advanced selector is not replaceable: " + field);
            Files.writeString(file, advanced.toString(), StandardCharsets.UTF_8);
            edit.invoke(null, player, new ModularmachineryNetwork.PktMachineEditorEdit(
                    id, 0, 4, 1F, "minecraft:gold_ingot"));
            require(read(file).equals(advanced), "server must preserve advanced selector: " + field);
        }
        // The pre-rejection text is written back and the shared loader reloaded, so run continues
        // from a clean baseline.
        Files.writeString(file, beforeRejected, StandardCharsets.UTF_8);
        MachineReloadListener.getRecipeLoader().load(machines);
        Modularmachinery.LOG.info("[MMCE][requirement-reselection-regression] PASS: item/fluid input/output, draft cancellation, request codec, metadata preservation, disk/editor reload and invalid/advanced rejection");
    }

    /**
     * getDeclaredMethod finds apply even when it is not public, and setAccessible allows invoke to
     * call it. A missing method throws NoSuchMethodException before any test request is sent.
     */
    private static Method handler(Class<?> packet) throws Exception {
        Method method = packet.getDeclaredMethod("apply", ServerPlayer.class, packet);
        method.setAccessible(true);
        return method;
    }

    /**
     * getAsJsonObject throws if the file's top-level value is not a JSON object, so a corrupted
     * write fails the run.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Throws an Error, not an Exception, so a failed check is reported as an assertion failure and
     * still passes through the caller's finally block.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Basic requirement editor: " + message);
    }
}
