/*
 * Runs an end-to-end regression check of the random-output ingredient-group editor. It creates a
 * weighted output group through encoded editor requests sent by a permission-granting fake player.
 * It then verifies selection intervals, amount ranges, real emission into an output bus, snapshot
 * codec round trips, preview share math, metadata kept across reorder and replacement, server-side
 * validation and protection of advanced sources. save() drives every mutation through the player's
 * open editor menu and each request carries that menu snapshot's revision, so the snapshot must be
 * refreshed after every direct file write and reload. Any failed expectation throws
 * AssertionError.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockOutputBus;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.items.IItemHandlerModifiable;

/** Uses the real editor wire, save/reload, and machine emission path. */
public final class RandomOutputEditorRegressionChecks {

    private RandomOutputEditorRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random suffix keeps the recipe file from colliding with existing recipes or earlier
        // runs; the finally block deletes both paths derived from it.
        String recipeId = "random_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path live = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(recipeId + ".json");
        Path invalidFile = ModDataHolder.INSTANCE.getRecipeDirectory()
                .toPath().resolve(recipeId + "_invalid.json");
        // Uses the first machine the loader returns as owner of the new recipe; an empty loader
        // makes next() throw before anything is written.
        String machine = ((DynamicMachine) MachineReloadListener.getLoader().all().iterator().next())
                .getRegistryName();
        // The override answers true for every permission level asked, so the editor request
        // handler's permission check passes for this player.
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "RandomEditor")) {
            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        };
        // save() casts the player's open container to the editor menu, so the previous container
        // is kept here and put back in the finally block.
        AbstractContainerMenu previous = player.f_36096_;
        MenuMachineEditor menu = new MenuMachineEditor(
                19, player.m_150109_(), PktMachineEditorRequest.snapshot());
        player.f_36096_ = menu;
        try {
            // Weights 2, 1 and 0 give iron two thirds, gold one third and copper nothing; iron
            // also gets the inclusive amount range 2 to 4.
            JsonObject json = IngredientGroupEditor.empty(true);
            add(json, "minecraft:iron_ingot", 2, 4, 2.0F);
            add(json, "minecraft:gold_ingot", 1, 1, 1.0F);
            add(json, "minecraft:copper_ingot", 1, 3, 0.0F);
            // Index -1 with a machine name creates the recipe; the reply must succeed, and the
            // recipe is then read back from the reloaded loader.
            save(player, new PktMachineEditorIngredientGroup(recipeId, -1, json.toString(), machine, 37,
                    "随机产出"), true);
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(recipeId);
            var outputRequirement = (RequirementIngredientArray) loaded.requirements().get(0);
            checkWeights(outputRequirement);
            // Emits with the freshly loaded recipe and demands exactly 6 of the given item and
            // nothing else in the bus.
            checkEmission(level, origin, loaded, 6, Items.f_42416_);
            // Encoding and then decoding the recipe snapshot must keep the same weights and ranges
            // the loaded recipe had.
            RequirementIngredientArray synced = (RequirementIngredientArray) RecipeSnapshotCodec
                    .decode(RecipeSnapshotCodec.encode(loaded, Map.of())).requirements().get(0);
            checkWeights(synced);
            require(IngredientGroupEditor.canEdit(snapshotGroup(menu.snapshot(), recipeId))
                            && IngredientGroupEditor.isOutput(
                            snapshotGroup(menu.snapshot(), recipeId)),
                    "output snapshot is recognized and editable");
            // Share is candidate weight over the sum of weights: 2/(2+1+0) = 2/3 for iron, 0 for
            // copper, and passing 1 as iron's live weight gives 1/(1+1+0) = 0.5.
            require(Math.abs(IngredientGroupEditor.selectionShare(json, 0, 2F) - 2D / 3D) < 1E-12
                            && IngredientGroupEditor.selectionShare(json, 2, 0F) == 0D
                            && Math.abs(IngredientGroupEditor.selectionShare(json, 0, 1F) - 0.5D) < 1E-12,
                    "preview uses candidate weight independently of group chance and current unsaved weight");
            // Two Float.MAX_VALUE weights sum past the float range, yet each must still get
            // exactly half.
            JsonObject huge = json.deepCopy();
            huge.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("chance", Float.MAX_VALUE);
            huge.getAsJsonArray("items").get(1).getAsJsonObject().addProperty("chance", Float.MAX_VALUE);
            require(Math.abs(IngredientGroupEditor.selectionShare(huge, 0, Float.MAX_VALUE) - 0.5D) < 1E-12,
                    "large valid weights do not overflow preview totals");
            // Notes are written straight into the file, outside the editor, to check that later
            // saves keep fields the editor doesn't model; the reload and snapshot refresh make the
            // menu's revision match disk again.
            JsonObject source = read(live);
            source.addProperty("authorNote", "recipe note");
            JsonObject first = source.getAsJsonArray("requirements").get(0).getAsJsonObject();
            first.addProperty("authorNote", "group note");
            first.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("authorNote", "iron note");
            first.getAsJsonArray("items").get(1).getAsJsonObject().addProperty("authorNote", "gold note");
            Files.writeString(live, source.toString());
            MachineReloadListener.reloadNow();
            menu.setSnapshot(PktMachineEditorRequest.snapshot());

            String beforeDraft = Files.readString(live);
            // The draft drops copper, moves iron to the end so gold sits first, then turns gold
            // into diamond with range 3 to 7 and weight 0.5; none of this reaches the file until a
            // save.
            JsonObject draft = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), recipeId));
            draft.getAsJsonArray("items").remove(2);
            JsonElement iron = draft.getAsJsonArray("items").remove(0);
            draft.getAsJsonArray("items").add(iron);
            JsonObject item = draft.getAsJsonArray("items").get(0).getAsJsonObject();
            item.addProperty("item", "minecraft:diamond");
            item.addProperty("amount", 3);
            item.addProperty("minAmount", 3);
            item.addProperty("maxAmount", 7);
            item.addProperty("chance", 0.5F);
            draft.addProperty("chance", 0.25F);
            require(Files.readString(live).equals(beforeDraft),
                    "range/weight/reorder/delete edits remain a cancellable detached draft");
            save(player, edit(recipeId, draft), true);
            JsonObject persisted = read(live);
            JsonObject persistedGroup = persisted.getAsJsonArray("requirements").get(0).getAsJsonObject();
            require(persisted.get("authorNote").getAsString().equals("recipe note")
                            && persistedGroup.get("authorNote").getAsString().equals("group note")
                            && persistedGroup.get("chance").getAsFloat() == 0.25F
                            && persistedGroup.getAsJsonArray("items").size() == 2,
                    "group chance, deletion and root metadata persist");
            // Diamond must carry the gold note and the second item the iron note, showing metadata
            // follows the replaced candidate rather than its position; the file must also lack the
            // editor-origin-index key.
            JsonObject persistedDiamond = persistedGroup.getAsJsonArray("items").get(0).getAsJsonObject();
            require(persistedDiamond.get("item").getAsString().equals("minecraft:diamond")
                            && persistedDiamond.get("minAmount").getAsInt() == 3
                            && persistedDiamond.get("maxAmount").getAsInt() == 7
                            && persistedDiamond.get("chance").getAsFloat() == 0.5F
                            && persistedDiamond.get("authorNote").getAsString().equals("gold note")
                            && persistedGroup.getAsJsonArray("items").get(1).getAsJsonObject()
                            .get("authorNote").getAsString().equals("iron note")
                            && !Files.readString(live).contains("editor-origin-index"),
                    "ranges/weights and candidate metadata follow identity after replacement/reorder");

            // Each rejected save below starts from a copy of the current persisted group, and the
            // file contents captured here must be unchanged after all of them fail.
            beforeDraft = Files.readString(live);
            JsonObject inclusive = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), recipeId));
            for (String property : List.of("minAmount", "maxAmount")) {
                // Zero, 65, a fraction, a JSON string and a value past Integer.MAX_VALUE must each
                // be rejected for both range ends.
                for (String value : List.of("0", "65", "1.5", "\"2\"", "2147483648")) {
                    JsonObject invalid = inclusive.deepCopy();
                    invalid.getAsJsonArray("items").get(0).getAsJsonObject()
                            .add(property, JsonParser.parseString(value));
                    save(player, edit(recipeId, invalid), false);
                }
            }
            JsonObject reversed = inclusive.deepCopy();
            // The persisted diamond range is 3 to 7, so a minimum of 8 makes the range run
            // backwards.
            reversed.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("minAmount", 8);
            save(player, edit(recipeId, reversed), false);
            // Candidate weights reject negative, NaN and infinite values; group chance also
            // rejects 1.1, whereas a weight of 2 was accepted earlier.
            for (float value : new float[] {-1F, Float.NaN, Float.POSITIVE_INFINITY}) {
                JsonObject invalid = inclusive.deepCopy();
                invalid.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("chance", value);
                save(player, edit(recipeId, invalid), false);
            }
            for (float value : new float[] {-1F, 1.1F, Float.NaN, Float.POSITIVE_INFINITY}) {
                JsonObject invalid = inclusive.deepCopy();
                invalid.addProperty("chance", value);
                save(player, edit(recipeId, invalid), false);
            }
            // All-zero weights are rejected here, where the group chance is still 0.25.
            JsonObject allZero = inclusive.deepCopy();
            allZero.getAsJsonArray("items").forEach(element ->
                    element.getAsJsonObject().addProperty("chance", 0));
            save(player, edit(recipeId, allZero), false);
            for (String invalidItem : List.of("tag:minecraft:planks", "missing:item", "minecraft:air")) {
                JsonObject invalid = inclusive.deepCopy();
                invalid.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("item", invalidItem);
                save(player, edit(recipeId, invalid), false);
            }
            // Turning the group into an input must be refused even with fixed amounts of 3 and
            // weight 1.
            JsonObject inputDirection = inclusive.deepCopy();
            inputDirection.addProperty("io-type", "input");
            inputDirection.getAsJsonArray("items").forEach(element -> {
                JsonObject candidate = element.getAsJsonObject();
                candidate.addProperty("minAmount", 3);
                candidate.addProperty("maxAmount", 3);
                candidate.addProperty("amount", 3);
                candidate.addProperty("chance", 1);
            });
            save(player, edit(recipeId, inputDirection), false);
            require(Files.readString(live).equals(beforeDraft),
                    "invalid ranges/weights/chances, tag outputs and direction changes never write");
            // Index -1 with an unknown io-type under a new recipe name must fail without creating
            // a file.
            save(player, new PktMachineEditorIngredientGroup(recipeId + "_invalid", -1,
                    inputDirection.toString().replace("\"input\"", "\"invalid\""), machine, 20, ""), false);
            require(!Files.exists(invalidFile), "invalid first output cannot create recipe file");

            // Each advanced form is written to disk directly, the editor helper must refuse to
            // edit it, and a plain save over it must leave the file exactly as written; the clean
            // file is restored after the loop.
            for (String advanced : List.of("nbt", "nbt-display", "tag-output")) {
                JsonObject real = JsonParser.parseString(beforeDraft).getAsJsonObject();
                JsonObject element = real.getAsJsonArray("requirements").get(0)
                        .getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
                if (advanced.equals("tag-output")) {
                    element.addProperty("item", "tag:minecraft:planks");
                } else {
                    element.add(advanced, JsonParser.parseString("{\"quality\":\"3\"}"));
                }
                require(!IngredientGroupEditor.canEdit(
                                real.getAsJsonArray("requirements").get(0).getAsJsonObject()),
                        "advanced output not flattened");
                Files.writeString(live, real.toString());
                MachineReloadListener.reloadNow();
                menu.setSnapshot(PktMachineEditorRequest.snapshot());
                save(player, edit(recipeId, inclusive), false);
                require(read(live).equals(real), "advanced source is protected on server: " + advanced);
            }
            Files.writeString(live, beforeDraft);
            MachineReloadListener.reloadNow();
            menu.setSnapshot(PktMachineEditorRequest.snapshot());

            // Unlike the all-zero case above, zero weights with a group chance of 0 are accepted,
            // and emission must then produce none of the item.
            JsonObject zeroDraft = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), recipeId));
            zeroDraft.addProperty("chance", 0);
            zeroDraft.getAsJsonArray("items").forEach(element ->
                    element.getAsJsonObject().addProperty("chance", 0));
            save(player, edit(recipeId, zeroDraft), true);
            checkEmission(level, origin,
                    MachineReloadListener.getRecipeLoader().getRecipe(recipeId), 0, Items.f_42415_);
            JsonObject tinyDraft = IngredientGroupEditor.draft(snapshotGroup(menu.snapshot(), recipeId));
            // A 1e-8 chance is serialized and reparsed; the loaded float must equal the saved
            // float exactly.
            tinyDraft.addProperty("chance", 0.00000001F);
            tinyDraft.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("chance", 0.00000001F);
            save(player, edit(recipeId, tinyDraft), true);
            require(((RequirementIngredientArray) MachineReloadListener.getRecipeLoader()
                    .getRecipe(recipeId).requirements().get(0)).getChance() == 0.00000001F,
                    "small scientific-notation probabilities and weights survive save/reload");
            Modularmachinery.LOG.info(
                    "[MMCE][random-output-editor-regression] PASS: real wire/disk/reload/snapshots, "
                            + "weighted boundaries, range endpoints, actual batch emission/zero chance, "
                            + "live share math, metadata/reorder/delete/cancel, validation, direction and "
                            + "advanced-source protection");
        } finally {
            // Cleanup runs even after a failed assertion: container restored, both files removed,
            // and a reload drops the test recipe from the loader.
            player.f_36096_ = previous;
            Files.deleteIfExists(live);
            Files.deleteIfExists(invalidFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * With weights 2:1:0 the roll space [0,1) splits at 2/3, so 0.0 and 0.66 fall to iron, 0.67
     * and the largest double below 1 fall to gold, and copper's zero-width interval is never hit.
     * Roll values 0, 1 and 2 map to amounts 2, 3 and 4, covering both ends of the range.
     */
    private static void checkWeights(RequirementIngredientArray outputRequirement) {
        require(outputRequirement.getIOType() == IOType.OUTPUT
                        && outputRequirement.select(0.0).item().getRawId().equals("minecraft:iron_ingot")
                        && outputRequirement.select(0.66).item().getRawId().equals("minecraft:iron_ingot")
                        && outputRequirement.select(0.67).item().getRawId().equals("minecraft:gold_ingot")
                        && outputRequirement.select(Math.nextDown(1.0))
                        .item().getRawId().equals("minecraft:gold_ingot"),
                "weights 2:1:0 have correct intervals and skip zero weight");
        var first = (RequirementIngredientArray.Candidate) outputRequirement.getCandidates().get(0);
        require(first.minAmount() == 2 && first.maxAmount() == 4
                        && first.amountAt(0L) == 2 && first.amountAt(1L) == 3 && first.amountAt(2L) == 4,
                "inclusive integer output range");
    }

    /**
     * Puts an emptied output bus at offset (1, 0, 0) north of origin and emits with multiplier 3.
     * Only the expected item may appear, in exactly the expected count. The original block and
     * its block entity data are restored afterwards.
     */
    private static void checkEmission(ServerLevel level, BlockPos origin, MachineRecipe recipe,
                                      int expected, Item item) {
        // Offset (1, 0, 0) facing north, the same offset as the fixture pattern's single part.
        BlockPos position = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        BlockState original = level.m_8055_(position);
        CompoundTag originalData = BlockDataSnapshot.take(level, position);
        try {
            level.m_7731_(position,
                    ((BlockOutputBus) RegistryBlocks.itemOutputBus.get()).m_49966_(), 3);
            IItemHandlerModifiable output = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(position)).getInventory();
            // Clearing every slot means any stack counted below came from this emission.
            for (int slot = 0; slot < output.getSlots(); slot++) {
                output.setStackInSlot(slot, ItemStack.f_41583_);
            }
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("random_fixture", "Random", pattern);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            MachineTicker.emitOutputs(recipe, recipe.requirements(), context, 3);
            int matching = 0;
            int unrelated = 0;
            // Stacks of the expected item are summed across slots; any other stack counts as
            // unrelated, which must stay 0.
            for (int slot = 0; slot < output.getSlots(); slot++) {
                ItemStack stored = output.getStackInSlot(slot);
                if (stored.m_150930_(item)) matching += stored.m_41613_();
                else unrelated += stored.m_41613_();
            }
            require(matching == expected && unrelated == 0,
                    "real emission chooses one candidate, rolls amount, applies batch multiplier and respects zero chance");
        } finally {
            BlockDataSnapshot.restore(level, position, original, originalData);
        }
    }

    /**
     * Builds a candidate with amount set to the minimum, the inclusive range min to max, and its
     * selection weight stored under chance.
     */
    private static void add(JsonObject group, String item, int min, int max, float weight) {
        JsonObject candidate = IngredientGroupEditor.candidate(item, true);
        candidate.addProperty("amount", min);
        candidate.addProperty("minAmount", min);
        candidate.addProperty("maxAmount", max);
        candidate.addProperty("chance", weight);
        group.getAsJsonArray("items").add(candidate);
    }

    /**
     * Wraps a group edit for requirement index 0 of an existing recipe, with an empty machine
     * name.
     */
    private static PktMachineEditorIngredientGroup edit(String recipeId, JsonObject group) {
        return new PktMachineEditorIngredientGroup(recipeId, 0, group.toString(), "", 20, "");
    }

    /**
     * Walks every machine's recipes in the snapshot JSON and returns the first requirement of the
     * recipe whose name matches; absence is an assertion failure.
     */
    private static JsonObject snapshotGroup(String snapshot, String recipeId) {
        for (JsonElement machineElement : JsonParser.parseString(snapshot)
                .getAsJsonObject().getAsJsonArray("machines")) {
            JsonObject machine = machineElement.getAsJsonObject();
            for (JsonElement recipeElement : machine.getAsJsonArray("recipes")) {
                JsonObject recipe = recipeElement.getAsJsonObject();
                if (recipeId.equals(recipe.get("name").getAsString())) {
                    return recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
                }
            }
        }
        throw new AssertionError("Random output missing from snapshot");
    }

    /**
     * Sends the mutation the way a client would: the packet carries a field of the open menu, a
     * fresh request id and the revision of the menu's current snapshot, and it is encoded, decoded
     * back and processed for the player. A success must also bring back a reply snapshot and leave
     * the menu's snapshot equal to a freshly built server snapshot.
     */
    private static void save(FakePlayer player, Object mutation, boolean expectedSuccess) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest packet = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(packet, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expectedSuccess, "save result: " + reply.result().message());
            if (expectedSuccess) {
                require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "authoritative reload before save acknowledgement");
            }
        } finally {
            // The buffer is released even when processing or an assertion throws.
            buffer.release();
        }
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Prefixes every failure message so it identifies this check.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new AssertionError("Random output editor: " + reason);
    }
}
