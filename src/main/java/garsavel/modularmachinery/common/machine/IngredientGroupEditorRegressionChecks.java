/*
 * Exercises the ingredient-group editor end to end on a live server level and throws
 * AssertionError at the first broken expectation. run sends every save through save, which encodes
 * a PktMachineEditorRequest, decodes it and processes it as a fake player, so each check covers
 * the wire format, the permission check and the disk write together; after each save the recipe
 * file and the reloaded recipe are inspected. The player's open menu is shared state: save reads
 * its snapshot for the revision, and run replaces that snapshot after every direct file write and
 * reload so later drafts and revisions match the server. checkConsumption runs the loaded group
 * against a temporary item bus and then restores the block, and the finally in run deletes the
 * generated files and reloads so no test recipe stays loaded.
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
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorIngredientGroup;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Holds only static checks; the private constructor keeps it from being instantiated.
 */
public final class IngredientGroupEditorRegressionChecks {
    private IngredientGroupEditorRegressionChecks() { }

    /**
     * Needs at least one loaded machine and a writable recipe directory; the block one step from
     * origin used by checkConsumption is overwritten during the check and then restored.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random hex suffix gives each run its own recipe id, so the file cannot collide with an
        // existing recipe.
        String id = "group_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path directory = ModDataHolder.INSTANCE.getRecipeDirectory().toPath();
        Path file = directory.resolve(id + ".json");
        // This path is only used to prove that a rejected first save creates no file; finally
        // deletes it in case one was written anyway.
        Path rejectedFile = directory.resolve(id + "_invalid.json");
        // iterator().next() throws if no machine is loaded, so the checks need at least one
        // machine to attach the new recipe to.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        class TestPlayer extends FakePlayer {
            TestPlayer(ServerLevel level, GameProfile name) { super(level, name); }
            /**
             * Granting every permission level lets this player pass the editor's permission gate;
             * DeniedPlayer below does the opposite.
             */
            @Override public boolean m_20310_(int permissionLevel) { return true; }
        }
        FakePlayer player = new TestPlayer(level, new GameProfile(UUID.randomUUID(), "GroupEditorTest"));
        // The previous menu is kept so finally can put it back; save casts the open menu to
        // MenuMachineEditor, so it must be installed before any save.
        AbstractContainerMenu originalMenu = player.f_36096_;
        MenuMachineEditor menu = new MenuMachineEditor(18, player.m_150109_(), PktMachineEditorRequest.snapshot());
        player.f_36096_ = menu;
        try {
            JsonObject group = IngredientGroupEditor.empty();
            add(group, "minecraft:iron_ingot", 2); add(group, "minecraft:gold_ingot", 3);
            // Index -1 requests a new recipe, so machine, recipe time 47 and display name matter
            // here; later edits send an empty machine and name.
            save(player, new PktMachineEditorIngredientGroup(id, -1, group.toString(), machine, 47, "&6候选组"), true);
            JsonObject source = read(file);
            // The & prefix in the submitted name is expected back as §, so this covers conversion
            // of the display name on the first save.
            require(source.get("recipeTime").getAsInt() == 47 && source.get("displayName").getAsString().equals("§6候选组"), "group may be the first requirement of a local recipe draft");
            require(!Files.readString(file).contains("editor-origin-index"), "editor origin markers never enter source files");
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            RequirementIngredientArray runtime = (RequirementIngredientArray) loaded.requirements().get(0);
            // The group was saved as iron with amount 2 and gold with amount 3, in that order;
            // checkConsumption's expected counts rely on those amounts.
            checkConsumption(level, origin, runtime);
            // Encoding with an empty map and decoding back must keep both per-candidate amounts, 2
            // and 3.
            RequirementIngredientArray synced = (RequirementIngredientArray) RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded, Map.of())).requirements().get(0);
            require(((garsavel.modularmachinery.common.crafting.requirement.RequirementItem) synced.getIngredients().get(0)).getAmount() == 2 && ((garsavel.modularmachinery.common.crafting.requirement.RequirementItem) synced.getIngredients().get(1)).getAmount() == 3, "runtime snapshots retain individual candidate amounts");
            require(IngredientGroupEditor.canEdit(snapshotGroup(menu.snapshot(), id)), "normalized editor snapshots remain editable");

            // Unknown keys are written straight into the file at recipe, group and candidate level
            // to check that a later editor save keeps them.
            source.addProperty("priority", 19); source.addProperty("authorNote", "recipe metadata");
            JsonObject sourceGroup = source.getAsJsonArray("requirements").get(0).getAsJsonObject();
            sourceGroup.addProperty("parallelizeUnaffected", true); sourceGroup.addProperty("authorNote", "group metadata");
            sourceGroup.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("authorNote", "iron metadata");
            sourceGroup.getAsJsonArray("items").get(1).getAsJsonObject().addProperty("authorNote", "gold metadata");
            // After a direct file write the recipes are reloaded and the menu snapshot replaced;
            // without this the draft below and the revision sent by save would describe the old
            // source.
            Files.writeString(file, source.toString()); MachineReloadListener.reloadNow(); menu.setSnapshot(PktMachineEditorRequest.snapshot());
            String before = Files.readString(file);
            JsonObject draft = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), id));
            // Moving the first candidate to the end puts gold first and iron second; the draft is
            // then edited in place: gold gets amount 5, iron is replaced with copper, and a plank
            // tag candidate and a group chance of 0.25 are added.
            JsonElement first = draft.getAsJsonArray("items").remove(0); draft.getAsJsonArray("items").add(first);
            draft.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("amount", 5);
            draft.getAsJsonArray("items").get(1).getAsJsonObject().addProperty("item", "minecraft:copper_ingot");
            add(draft, "tag:minecraft:planks", 4); draft.addProperty("chance", 0.25F);
            // Building and editing a draft must not touch disk; only the save request writes.
            require(Files.readString(file).equals(before), "selection, reordering and cancellation only change a detached draft");
            save(player, edit(id, draft), true);
            source = read(file); JsonObject changed = source.getAsJsonArray("requirements").get(0).getAsJsonObject();
            require(source.get("priority").getAsInt() == 19 && source.get("authorNote").getAsString().equals("recipe metadata") && changed.get("authorNote").getAsString().equals("group metadata") && changed.get("parallelizeUnaffected").getAsBoolean(), "recipe/group metadata survives editing");
            JsonArray candidates = changed.getAsJsonArray("items");
            // Metadata follows candidate identity, not position: gold moved from index 1 to 0 and
            // keeps its note, and copper at index 1 carries iron's note because it replaced iron.
            require(candidates.size() == 3 && candidates.get(0).getAsJsonObject().get("item").getAsString().equals("minecraft:gold_ingot") && candidates.get(0).getAsJsonObject().get("amount").getAsInt() == 5 && candidates.get(0).getAsJsonObject().get("authorNote").getAsString().equals("gold metadata") && candidates.get(1).getAsJsonObject().get("item").getAsString().equals("minecraft:copper_ingot") && candidates.get(1).getAsJsonObject().get("authorNote").getAsString().equals("iron metadata"), "candidate metadata follows original identity across reorder, quantity edit and resource replacement");
            require(changed.get("chance").getAsFloat() == 0.25F && !Files.readString(file).contains("editor-origin-index"), "group chance is saved without editor bookkeeping");
            runtime = (RequirementIngredientArray) MachineReloadListener.getRecipeLoader().getRecipe(id).requirements().get(0);
            // Index 2 is the plank tag added last; it must match two different items, showing the
            // tag was not narrowed to a single item.
            require(((garsavel.modularmachinery.common.crafting.requirement.RequirementItem) runtime.getIngredients().get(2)).matches(new ItemStack(Items.f_42647_)) && ((garsavel.modularmachinery.common.crafting.requirement.RequirementItem) runtime.getIngredients().get(2)).matches(new ItemStack(Items.f_42753_)), "tag candidates keep all member items");

            // Removing index 1 drops copper, leaving gold and the tag, so two ingredients should
            // remain in one requirement.
            draft = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), id)); draft.getAsJsonArray("items").remove(1);
            save(player, edit(id, draft), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(id).requirements().size() == 1 && ((RequirementIngredientArray) MachineReloadListener.getRecipeLoader().getRecipe(id).requirements().get(0)).getIngredients().size() == 2, "deleting a candidate keeps one grouped requirement");

            before = Files.readString(file);
            JsonObject valid = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), id));
            // Each raw body must be rejected: an empty object, empty items, a non-object,
            // truncated JSON, an unknown item, air, an amount of 65 and an unknown tag.
            for (String invalid : List.of("{}", "{\"items\":[]}", "[]", "{", groupWith("missing:item", 1).toString(), groupWith("minecraft:air", 1).toString(), groupWith("minecraft:stone", 65).toString(), groupWith("tag:missing:empty", 1).toString())) {
                save(player, new PktMachineEditorIngredientGroup(id, 0, invalid, "", 20, ""), false);
            }
            // Zero, a fraction, 2147483648 (one above Integer.MAX_VALUE) and a quoted number must
            // each fail rather than being rounded, wrapped or coerced.
            for (String value : List.of("0", "1.5", "2147483648", "\"2\"")) {
                JsonObject invalid = valid.deepCopy(); invalid.getAsJsonArray("items").get(0).getAsJsonObject().add("amount", JsonParser.parseString(value)); save(player, edit(id, invalid), false);
            }
            // NaN is tested on its own because any bounds comparison against it is false, so a
            // range check built from comparisons alone would let it through.
            for (float chance : new float[] {-1F, 1.1F, Float.NaN, Float.POSITIVE_INFINITY}) {
                JsonObject invalid = valid.deepCopy();
                invalid.addProperty("chance", chance);
                save(player, edit(id, invalid), false);
            }
            // A request that sets io-type to output must fail.
            JsonObject invalid = valid.deepCopy(); invalid.addProperty("io-type", "output"); save(player, edit(id, invalid), false);
            // An origin index past the source candidates must be rejected.
            invalid = valid.deepCopy(); invalid.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("editor-origin-index", 999); save(player, edit(id, invalid), false);
            // Giving the second candidate origin index 0 must also be rejected.
            invalid = valid.deepCopy(); invalid.getAsJsonArray("items").get(1).getAsJsonObject().addProperty("editor-origin-index", 0); save(player, edit(id, invalid), false);
            invalid = valid.deepCopy(); invalid.add("items", new JsonArray()); save(player, edit(id, invalid), false);
            // The loop runs for i = 0 through 64, building a group of 65 stone candidates that
            // must be refused.
            invalid = IngredientGroupEditor.empty(); for (int i = 0; i <= 64; i++) add(invalid, "minecraft:stone", 1); save(player, edit(id, invalid), false);
            // Requirement index 511 is past the recipe's only requirement, and -2 is neither an
            // existing index nor the -1 new-recipe marker.
            save(player, new PktMachineEditorIngredientGroup(id, 511, valid.toString(), "", 20, ""), false);
            save(player, new PktMachineEditorIngredientGroup(id, -2, valid.toString(), "", 20, ""), false);
            // Comparing raw file text, not parsed JSON, proves no rejected save rewrote or
            // reformatted the file.
            require(Files.readString(file).equals(before), "invalid group requests leave source byte-for-byte intact");

            // A new-recipe request with an invalid body must fail before any file is created.
            save(player, new PktMachineEditorIngredientGroup(id + "_invalid", -1, "{}", machine, 20, ""), false);
            require(!Files.exists(rejectedFile), "invalid initial group cannot create a recipe file");

            // Each pass adds one field to the first candidate of the saved source: nbt and
            // nbt-display get an object, chance gets 0.5 and minAmount gets 1.
            for (String field : List.of("nbt", "nbt-display", "minAmount", "chance")) {
                JsonObject advanced = JsonParser.parseString(before).getAsJsonObject();
                JsonObject candidate = advanced.getAsJsonArray("requirements").get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
                candidate.add(field, JsonParser.parseString(field.startsWith("nbt") ? "{\"quality\":\"3\"}" : field.equals("chance") ? "0.5" : "1"));
                JsonObject advancedGroup = advanced.getAsJsonArray("requirements").get(0).getAsJsonObject();
                require(!IngredientGroupEditor.canEdit(advancedGroup), "advanced candidate not flattened: " + field);
                Files.writeString(file, advanced.toString()); MachineReloadListener.reloadNow(); menu.setSnapshot(PktMachineEditorRequest.snapshot());
                // An ordinary, well-formed save built from the earlier draft must still be
                // refused, and the file must parse back equal to the advanced JSON.
                save(player, edit(id, valid), false); require(read(file).equals(advanced), "server protects advanced source even from ordinary forged replacement: " + field);
            }
            // Writing back the saved text and reloading returns the source to its state before the
            // loop, so the permission check starts from a known file.
            Files.writeString(file, before); MachineReloadListener.reloadNow(); menu.setSnapshot(PktMachineEditorRequest.snapshot());
            class DeniedPlayer extends FakePlayer {
                DeniedPlayer(ServerLevel level, GameProfile name) { super(level, name); }
                @Override public boolean m_20310_(int permissionLevel) { return false; }
            }
            FakePlayer denied = new DeniedPlayer(level, new GameProfile(UUID.randomUUID(), "GroupDenied"));
            // The denied player needs its own editor menu because save reads the container id and
            // snapshot from the player's open menu.
            denied.f_36096_ = new MenuMachineEditor(18, denied.m_150109_(), menu.snapshot());
            save(denied, edit(id, valid), false);
            require(Files.readString(file).equals(before), "permission denial cannot change source");
            Modularmachinery.LOG.info("[MMCE][ingredient-group-editor-regression] PASS: authenticated wire/disk/reload, new recipe first save, whole-alternative consumption/parallel batches, candidate tags/amounts/reorder/delete, metadata retention, cancel and advanced/invalid rejection");
        } finally {
            // Restoring the menu, deleting both files and reloading runs even when a check throws,
            // so the test recipe leaves the loader.
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file); Files.deleteIfExists(rejectedFile); MachineReloadListener.reloadNow();
        }
    }

    private static void checkConsumption(ServerLevel level, BlockPos origin, RequirementIngredientArray array) {
        // The block state and block entity data here are captured so the finally block can
        // restore the world.
        BlockPos pos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0); BlockState before = level.m_8055_(pos);
        CompoundTag beforeData = BlockDataSnapshot.take(level, pos);
        try {
            level.m_7731_(pos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            // The cast assumes the placed block's entity is a TileItemBus with a modifiable
            // inventory; setStackInSlot below depends on it.
            IItemHandlerModifiable inventory = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(pos)).getInventory();
            // A one-part pattern at the bus offset and a dynamic machine around it give the
            // requirement a minimal MachineContext at origin facing north.
            MachinePattern pattern = new MachinePattern(); pattern.addPart(new MachinePattern.Part(1,0,0,"minecraft:air")); DynamicMachine machine = new DynamicMachine("group_fixture","Group",pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            inventory.setStackInSlot(0, new ItemStack(Items.f_42416_, 3)); inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 6));
            // The expected counts match paying each batch with one whole candidate: slot 0 holds
            // 3, enough for one batch of 2 (leaving 1), and slot 1 holds 6, enough for two batches
            // of 3 (leaving 0), so parallelism is 3 and consuming 3 batches empties slot 1.
            require(array.getMaxParallelism(context, 10, List.of(array)) == 3 && MachineTicker.consumeInputs(List.of(array), context, 3) && inventory.getStackInSlot(0).m_41613_() == 1 && inventory.getStackInSlot(1).m_41619_(), "saved group pays each batch with a whole candidate in priority order");
            // Slot 0 now holds 1 and slot 1 holds 2, each below its candidate's amount of 2 or 3;
            // together they hold 3, but candidates must not be pooled, so the group cannot start
            // and a failed consume leaves both slots as they were.
            inventory.setStackInSlot(1, new ItemStack(Items.f_42417_, 2)); require(!array.canStart(context) && !MachineTicker.consumeInputs(List.of(array), context, 1) && inventory.getStackInSlot(0).m_41613_() == 1 && inventory.getStackInSlot(1).m_41613_() == 2, "incomplete alternatives cannot be pooled or partly consumed");
        } finally { BlockDataSnapshot.restore(level, pos, before, beforeData); }
    }
    /**
     * Starts from the editor's own candidate template and then sets the amount, so the candidate
     * has the shape the editor builds.
     */
    private static void add(JsonObject group, String item, int amount) { JsonObject candidate = IngredientGroupEditor.candidate(item); candidate.addProperty("amount", amount); group.getAsJsonArray("items").add(candidate); }
    /**
     * Writes item and amount by hand rather than through the template, so the raw id and amount
     * reach the server as given.
     */
    private static JsonObject groupWith(String item, int amount) { JsonObject group = IngredientGroupEditor.empty(); JsonObject candidate = new JsonObject(); candidate.addProperty("item", item); candidate.addProperty("amount", amount); group.getAsJsonArray("items").add(candidate); return group; }
    /**
     * Index 0 targets the recipe's only requirement; every edit sends an empty machine and display
     * name and time 20.
     */
    private static PktMachineEditorIngredientGroup edit(String id, JsonObject group) { return new PktMachineEditorIngredientGroup(id, 0, group.toString(), "", 20, ""); }
    /**
     * Searches every machine's recipes for a matching name and returns that recipe's first
     * requirement; an AssertionError marks a recipe absent from the snapshot.
     */
    private static JsonObject snapshotGroup(String snapshot, String id) {
        for (JsonElement machine : JsonParser.parseString(snapshot).getAsJsonObject().getAsJsonArray("machines")) for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) return recipe.getAsJsonObject().getAsJsonArray("requirements").get(0).getAsJsonObject();
        throw new AssertionError("Group missing from editor snapshot");
    }
    /**
     * The revision comes from the menu's current snapshot; on success the menu snapshot must
     * already equal a fresh server snapshot, showing the server reloaded before replying.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation);
        // Encoding and decoding through a real buffer puts wire serialization in every check;
        // release in finally frees the buffer even when a check throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer()); try { PktMachineEditorRequest.encode(request, buffer); PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player, PktMachineEditorRequest.decode(buffer)); require(reply.result().success() == expected, "save result: " + reply.result().message()); if (expected) require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()), "authoritative reload before success"); } finally { buffer.release(); }
    }
    private static JsonObject read(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
    /**
     * Every failure carries the same prefix, so messages from these checks are easy to spot in the
     * log.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new AssertionError("Ingredient group editor: " + message); }
}
