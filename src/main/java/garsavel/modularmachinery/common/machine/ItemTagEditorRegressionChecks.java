/*
 * Runs a server-side regression sequence for item-tag selectors in the machine editor. It checks
 * tag search matching first, then sends add and edit mutations through the same encode, decode and
 * process path a client request takes. After each step it verifies the saved recipe JSON, the
 * reloaded runtime recipe, the recipe codec round trip and the editor snapshot. A temporary recipe
 * with a random id is written into the recipe directory, and every save goes through the editor
 * menu held by a fake player, carrying the revision of that menu's current snapshot. Failures
 * raise AssertionError, and the finally block restores the player's menu, deletes the temporary
 * files and reloads.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementAdd;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Holds only static checks; the private constructor keeps it from being instantiated.
 */
public final class ItemTagEditorRegressionChecks {

    private ItemTagEditorRegressionChecks() {}

    /**
     * The steps depend on each other's on-disk state: later edits address requirement index 0 as
     * the tag input created by the first add, and indices 1 and 2 as the plain items added
     * afterwards.
     */
    public static void run(ServerLevel level) throws Exception {
        checkSearch();

        // A UUID without dashes gives 32 hex characters, so each run writes a fresh recipe file
        // instead of overwriting an existing one.
        String id = "item_tag_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path directory = ModDataHolder.INSTANCE.getRecipeDirectory().toPath();
        Path file = directory.resolve(id + ".json");
        Path rejectedFile = directory.resolve(id + "_rejected.json");
        // Binds the new recipe to the first loaded machine; with no machines loaded, the
        // iterator's next() throws NoSuchElementException before any file is written.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        // Fake player that passes every permission check so editor requests are accepted
        class TestPlayer extends FakePlayer {
            TestPlayer(ServerLevel level, GameProfile name) { super(level, name); }
            @Override
            public boolean m_20310_(int permissionLevel) { return true; }
        }
        TestPlayer player = new TestPlayer(level, new GameProfile(UUID.randomUUID(), "TagEditorTest"));
        // Kept so the finally block can put the player's original container back.
        AbstractContainerMenu originalMenu = player.f_36096_;
        MenuMachineEditor menu = new MenuMachineEditor(17, player.m_150109_(), PktMachineEditorRequest.snapshot());
        // save() casts this field to MenuMachineEditor, so the editor menu must be installed
        // before the first request.
        player.f_36096_ = menu;
        try {
            // This first add creates the recipe file with a single tag requirement: amount 4,
            // chance 0.5, bound to the chosen machine.
            save(player, new PktMachineEditorRequirementAdd(
                    id, "item", "tag:minecraft:planks", false, 4, 0.5F, machine,
                    31, "\u6807\u7b7e\u914d\u65b9"), true);
            JsonObject saved = read(file);
            JsonObject requirement = saved.getAsJsonArray("requirements").get(0).getAsJsonObject();
            require(requirement.get("item").getAsString().equals("tag:minecraft:planks")
                    && requirement.get("amount").getAsInt() == 4
                    && requirement.get("chance").getAsFloat() == 0.5F, "first save preserves the selector and numeric values");

            // Relies on the successful save having made the new recipe visible to the loader; a
            // missing recipe would fail on the next line.
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            RequirementItem runtime = (RequirementItem) loaded.requirements().get(0);
            require(runtime.matches(new ItemStack(Items.f_42647_)) && runtime.matches(new ItemStack(Items.f_42753_))
                    && !runtime.matches(new ItemStack(Items.f_42416_)),
                    "runtime accepts multiple tag members, rejects unrelated items");
            // Encodes and decodes the loaded recipe with an empty map, the path used for
            // synchronization, then checks that the raw selector and tag matching survive.
            RequirementItem decoded = (RequirementItem) RecipeSnapshotCodec.decode(
                    RecipeSnapshotCodec.encode(loaded, Map.of())).requirements().get(0);
            require(decoded.getRawId().equals("tag:minecraft:planks") && decoded.matches(new ItemStack(Items.f_42753_)),
                    "recipe synchronization retains a live tag selector");
            require(snapshotRequirement(menu.snapshot(), id).get("item").getAsString()
                    .equals("tag:minecraft:planks"), "authoritative editor refresh retains tag identity");

            // Extra fields are written straight to disk and reloaded so that the later edit can be
            // shown to keep fields the editor does not manage.
            requirement.addProperty("authorNote", "keep me");
            requirement.addProperty("selector-tag", "wood");
            saved.addProperty("priority", 7);
            Files.writeString(file, saved.toString());
            MachineReloadListener.reloadNow();
            // Refreshes the menu so the next request carries the revision of the reloaded document
            // rather than the pre-edit one.
            menu.setSnapshot(PktMachineEditorRequest.snapshot());
            String before = Files.readString(file);
            // replace() must return a new object; the check confirms that neither the source
            // requirement nor the file changed, which is what cancelling the draft relies on.
            JsonObject draft = RequirementResourceSelection.replace(requirement, "tag:minecraft:logs");
            require(!draft.equals(requirement) && Files.readString(file).equals(before)
                    && requirement.get("item").getAsString().equals("tag:minecraft:planks"),
                    "tag replacement uses a detached draft; cancellation leaves source untouched");
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 6, 0.25F, "tag:minecraft:logs"), true);
            // The expected document starts from the hand-edited copy, so equality proves that only
            // item (planks to logs), amount (4 to 6) and chance (0.5 to 0.25) changed, while
            // authorNote, selector-tag and priority stayed.
            JsonObject expected = saved.deepCopy();
            JsonObject edited = expected.getAsJsonArray("requirements").get(0).getAsJsonObject();
            edited.addProperty("item", "tag:minecraft:logs");
            edited.addProperty("amount", 6);
            edited.addProperty("chance", 0.25F);
            require(read(file).equals(expected), "replacement preserves IO, metadata and other recipe fields");
            require(snapshotRequirement(menu.snapshot(), id).get("item").getAsString()
                    .equals("tag:minecraft:logs"), "reopening uses the replacement tag");
            runtime = (RequirementItem) MachineReloadListener.getRecipeLoader().getRecipe(id).requirements().get(0);
            require(runtime.matches(new ItemStack(Items.f_41837_)) && runtime.matches(new ItemStack(Items.f_41839_))
                    && !runtime.matches(new ItemStack(Items.f_42647_)), "replacement loads the new membership");

            // An empty selector string means only amount 8 and chance 1.0 are applied; the item
            // must remain the logs tag.
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 8, 1.0F, ""), true);
            require(read(file).getAsJsonArray("requirements").get(0).getAsJsonObject().get("item").getAsString()
                    .equals("tag:minecraft:logs"), "numeric-only edit retains the tag");
            // Adds index 1 as a plain item and index 2 with the boolean flag set, giving the
            // conversion checks below non-tag entries to target.
            save(player, new PktMachineEditorRequirementAdd(id, "item", "minecraft:iron_ingot",
                    false, 1, 1.0F, "", 20, ""), true);
            save(player, new PktMachineEditorRequirementAdd(id, "item", "minecraft:diamond",
                    true, 1, 1.0F, "", 20, ""), true);
            // Baseline for every rejected request that follows; the file must match it byte for
            // byte afterwards.
            before = Files.readString(file);
            // Each malformed, unknown, empty or air selector is tried both as a new requirement
            // and as an edit of index 0.
            for (String invalid : List.of("tag:INVALID ID", "tag:missing:nonexistent", "tag:", "tag:minecraft:air")) {
                save(player, new PktMachineEditorRequirementAdd(id, "item", invalid, false, 1, 1.0F, "", 20, ""), false);
                save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 4, 1.0F, invalid), false);
            }
            // Collects every registered item tag that currently has no members; each must be
            // refused. If none are empty, the loop adds no checks.
            List<TagKey<Item>> liveEmptyTags = BuiltInRegistries.f_257033_.m_203613_()
                    .filter(t -> ItemTagSelection.members(t.f_203868_()).isEmpty()).toList();
            for (TagKey<Item> tag : liveEmptyTags) {
                save(player, new PktMachineEditorRequirementAdd(
                        id, "item", "tag:" + tag.f_203868_(), false, 1, 1.0F, "", 20, ""), false);
            }
            save(player, new PktMachineEditorRequirementAdd(id, "item", "tag:minecraft:planks",
                    true, 1, 1.0F, "", 20, ""), false);
            // Amount 65 must be rejected for adds, and for edits on the next line.
            save(player, new PktMachineEditorRequirementAdd(id, "item", "tag:minecraft:planks",
                    false, 65, 1.0F, "", 20, ""), false);
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 65, 1.0F, ""), false);
            // Switching the tag entry to a plain item id, or the plain entries at indices 1 and 2
            // to a tag, must all be refused.
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 4, 1.0F, "minecraft:oak_log"), false);
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 1, 4, 1.0F, "tag:minecraft:planks"), false);
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 2, 4, 1.0F, "tag:minecraft:planks"), false);
            require(Files.readString(file).equals(before),
                    "invalid requests and selector-type conversions cannot change the file");
            // A first requirement that fails validation must not create the separate recipe file.
            save(player, new PktMachineEditorRequirementAdd(id + "_rejected", "item",
                    "tag:minecraft:planks", true, 1, 1.0F, machine, 20, ""), false);
            require(!Files.exists(rejectedFile), "invalid first requirement cannot create a recipe");

            // Builds a flagged item requirement, then overwrites its item with a tag selector to
            // get the tag-output case.
            JsonObject output = BasicRequirementType.ITEM.create("minecraft:oak_planks", true, 1, 1.0F);
            output.addProperty("item", "tag:minecraft:planks");
            require(!RequirementResourceSelection.canReplace(output), "tag output does not offer reselection");
            // Even an empty nbt object must block reselection.
            JsonObject nbt = BasicRequirementType.ITEM.create("tag:minecraft:planks", false, 1, 1.0F);
            nbt.add("nbt", new JsonObject());
            require(!RequirementResourceSelection.canReplace(nbt), "NBT tags retain advanced-selector protection");
            Modularmachinery.LOG.info("[MMCE][item-tag-editor-regression] PASS: tag search, actual envelope/disk/reload/snapshots, multiple member matching, draft cancellation, reselection/metadata, validation and input-only semantics");
        } finally {
            // The restore and cleanup run even after an AssertionError, so a failed check leaves
            // no test recipe behind.
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(rejectedFile);
            // For example, item_tag_editor_<hex>.json leaves a possible sibling named
            // item_tag_editor_<hex>.json.mmce.tmp.
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".mmce.tmp"));
            // Reloading after the deletions drops the test recipe from the loaders.
            MachineReloadListener.reloadNow();
        }
    }

    private static void checkSearch() {
        ResourceLocation id = new ResourceLocation("forge", "ingots/iron");
        for (String query : List.of("", "iron", "\u94c1\u952d", "@forge #ingots \u94c1", "IRON", "#forge:ingots/iron")) {
            require(ItemTagSelection.matches(query, id, () -> List.of("\u94c1\u952d", "Iron Ingot")),
                    "matches tag search: " + query);
        }
        for (String query : List.of("@minecraft", "#gold", "\u4e0d\u5b58\u5728", "@", "#", "iron gold")) {
            require(!ItemTagSelection.matches(query, id, () -> List.of("\u94c1\u952d", "Iron Ingot")),
                    "rejects tag search: " + query);
        }
        // The example icon must be a non-empty stack whose item is among the members of
        // minecraft:planks.
        ItemStack icon = ItemTagSelection.representative("tag:minecraft:planks");
        require(!icon.m_41619_() && ItemTagSelection.members(
                new ResourceLocation("minecraft", "planks")).contains(icon.m_41720_()),
                "example icon belongs to the selected tag");
    }

    /**
     * Walks machines, then recipes, and returns requirement 0 of the first recipe whose name
     * equals id. It throws AssertionError when no recipe matches.
     */
    private static JsonObject snapshotRequirement(String snapshot, String id) {
        for (JsonElement machine : JsonParser.parseString(snapshot).getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                JsonObject entry = recipe.getAsJsonObject();
                if (id.equals(entry.get("name").getAsString())) {
                    return entry.getAsJsonArray("requirements").get(0).getAsJsonObject();
                }
            }
        }
        throw new AssertionError("Tag recipe absent from editor snapshot");
    }

    /**
     * Builds a request from the menu's f_38840_, a random UUID, the revision of the menu's
     * snapshot and the mutation. It encodes and decodes it so the packet codec is exercised,
     * processes it as the player and compares success with the expectation.
     */
    private static void save(FakePlayer player, Object mutation, boolean expectedSuccess) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expectedSuccess, "save outcome: " + reply.result().message());
            if (expectedSuccess) {
                // On success, the reply must carry a snapshot equal to one built fresh from the
                // server.
                require(reply.snapshot() != null && reply.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "fresh server document");
            }
        } finally {
            // Released in finally so the buffer is freed even when a check throws.
            buffer.release();
        }
    }

    private static JsonObject read(Path path) throws Exception {
        // Throws if the file is missing or its content is not a JSON object.
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static void require(boolean condition, String message) {
        // The prefix marks failures from these checks in the log.
        if (!condition) throw new AssertionError("Item tag editor: " + message);
    }
}
