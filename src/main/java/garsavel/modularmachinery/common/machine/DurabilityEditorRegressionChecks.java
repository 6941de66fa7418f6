/*
 * Runs an end-to-end regression check of the durability requirement editor against a live server
 * level, and throws AssertionError at the first failed expectation. run drives a fake player whose
 * editor menu sends each edit through save. save round-trips a PktMachineEditorRequest through a
 * byte buffer, processes it, and checks whether it succeeded or was rejected. Between steps, run
 * rewrites the recipe JSON on disk and calls reload, so the menu snapshot and its revision match
 * the loaded recipes. checkRuntime loads the saved requirement and tests it against a temporary
 * item input bus, and a finally block deletes the recipe files and reloads.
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
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorDurability;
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

public final class DurabilityEditorRegressionChecks {

    private DurabilityEditorRegressionChecks() {
    }

    /**
     * Each step builds on the file state left by the one before, so steps cannot be freely
     * reordered. For example, the rejection checks compare against the text captured after the
     * zero-chance save, and start from that save's snapshot.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random hex suffix gives each run its own recipe id, so leftover files from another run
        // cannot collide with this one.
        String id = "durability_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        Path invalidFile = file.resolveSibling(id + "_invalid.json");
        // The first machine the loader returns owns the new recipe. If no machines are loaded,
        // next() throws before any file is written.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        FakeEditorPlayer player = new FakeEditorPlayer(level, new GameProfile(UUID.randomUUID(), "DurabilityEditor"));
        // The player's existing f_36096_ value is kept so the finally block can put it back after
        // the editor menu replaces it.
        AbstractContainerMenu originalMenu = player.f_36096_;
        MenuMachineEditor menu = new MenuMachineEditor(21, player.m_150109_(), PktMachineEditorRequest.snapshot());
        // save reads the menu back from f_36096_, so this assignment must come before any save.
        player.f_36096_ = menu;
        try {
            JsonObject durability = DurabilityEditor.create("minecraft:iron_pickaxe", 2, 10, 1F);

            // Index -1 asks for a new recipe, so this first save creates the file under the chosen
            // machine. Later edits use index 0 through edit.
            save(player, new PktMachineEditorDurability(id, -1, durability.toString(), machine, 100, "耐久测试"), true);
            JsonObject recipe = read(file);
            JsonObject req = recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
            require(req.get("type").getAsString().equals("modularmachinery:item"), "new source uses upstream item + consumeDurability format");
            require(DurabilityEditor.canEdit(snapshot(menu, id)), "authoritative durability snapshot is editable");
            // Chance is 1 here, so the runtime check expects real damage: amount 2 times
            // consumeDurability 10 at batch 3 gives 60.
            checkRuntime(level, origin, id, false);

            // Keys the editor does not handle are written straight into the file, so the next save
            // can be checked for keeping them.
            recipe.addProperty("authorNote", "recipe metadata");
            req = recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
            req.addProperty("authorNote", "tool metadata");
            req.addProperty("triggerTime", 12);
            req.addProperty("triggerRepeatable", true);
            Files.writeString(file, recipe.toString());
            reload(menu);
            String before = Files.readString(file);
            // replace only builds a new requirement object with the item swapped. The check
            // expects amount and consumeDurability to carry over and the file to stay
            // byte-identical.
            JsonObject replaced = RequirementResourceSelection.replace(snapshot(menu, id), "minecraft:diamond_pickaxe");
            require(replaced.get("amount").getAsInt() == 2
                    && replaced.get("consumeDurability").getAsInt() == 10
                    && Files.readString(file).equals(before), "resource replacement retains independent cancellable values");
            replaced.addProperty("amount", 3);
            replaced.addProperty("consumeDurability", 7);
            replaced.addProperty("chance", 0.25F);
            save(player, edit(id, replaced), true);
            recipe = read(file);
            req = recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
            require(recipe.get("authorNote").getAsString().equals("recipe metadata")
                            && req.get("authorNote").getAsString().equals("tool metadata")
                            && req.get("triggerTime").getAsInt() == 12
                            && req.get("triggerRepeatable").getAsBoolean()
                            && req.get("amount").getAsInt() == 3
                            && req.get("consumeDurability").getAsInt() == 7
                            && req.get("chance").getAsFloat() == 0.25F
                            && req.get("item").getAsString().equals("minecraft:diamond_pickaxe"),
                    "source metadata and trigger settings retained while all four editable fields persist");
            // Encoding with an empty map and decoding again follows the snapshot wire path, so
            // trigger and durability fields must survive both directions.
            MachineRecipe loadedRecipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
            RequirementItem synchronizedRequirement = (RequirementItem)
                    RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loadedRecipe, Map.of())).requirements().get(0);
            require(synchronizedRequirement.getTriggerTime() == 12
                            && synchronizedRequirement.isTriggerRepeatable()
                            && synchronizedRequirement.getConsumeDurability() == 7
                            && synchronizedRequirement.getAmount() == 3
                            && synchronizedRequirement.getChance() == 0.25F,
                    "wire snapshots retain durability and trigger settings");
            // Re-saving a source written with the compatibility alias keeps that alias.
            req.addProperty("type", "modularmachinery:item_durability");
            Files.writeString(file, recipe.toString());
            reload(menu);
            // The same create call wrote modularmachinery:item on the first save. The alias
            // surviving this save shows the server keeps the source's type string rather than the
            // payload's.
            durability = DurabilityEditor.create("minecraft:iron_pickaxe", 2, 10, 1F);
            save(player, edit(id, durability), true);
            require(read(file).getAsJsonArray("requirements").get(0).getAsJsonObject()
                            .get("type").getAsString().equals("modularmachinery:item_durability"),
                    "existing compatibility alias retained on disk");

            // Without trigger fields, a zero-chance edit still saves.
            recipe = read(file);
            req = recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
            req.remove("triggerTime");
            req.remove("triggerRepeatable");
            Files.writeString(file, recipe.toString());
            reload(menu);
            // Chance 0 makes the following runtime check run with noCharge, where a successful
            // consume must leave the tool undamaged.
            durability = DurabilityEditor.create("minecraft:iron_pickaxe", 2, 10, 0F);
            save(player, edit(id, durability), true);
            checkRuntime(level, origin, id, true);
            // before is the baseline the rejection checks compare the file against. valid is the
            // snapshot form of this zero-chance requirement, and every invalid case starts from
            // it.
            before = Files.readString(file);
            JsonObject valid = snapshot(menu, id).deepCopy();

            // Out-of-range, fractional, string and null values are rejected.
            for (String field : List.of("amount", "consumeDurability", "chance")) {
                // Each list holds raw JSON text. Once parsed, quoted entries become JSON strings
                // and null becomes JsonNull, so type and null rejection are covered along with
                // range. 2147483648 is one past Integer.MAX_VALUE.
                List<String> values = field.equals("chance")
                        ? List.of("-1", "1.1", "1e100", "\"NaN\"", "\"Infinity\"", "\"0.5\"", "null")
                        : field.equals("amount")
                        ? List.of("0", "-1", "65", "1.5", "\"2\"", "null")
                        : List.of("0", "-1", "1.5", "2000000001", "2147483648", "\"10\"", "null");
                for (String raw : values) {
                    // Each case copies valid, so a bad value from one iteration never carries into
                    // the next.
                    JsonObject invalid = valid.deepCopy();
                    invalid.add(field, JsonParser.parseString(raw));
                    save(player, edit(id, invalid), false);
                }
            }

            // Non-tool, air, missing, ore dictionary and non-tool tag items are rejected.
            for (String item : List.of("minecraft:stone", "minecraft:air", "missing:tool",
                    "ore:toolPickaxe", "tag:minecraft:planks", "tag:missing:tools")) {
                JsonObject invalid = valid.deepCopy();
                invalid.addProperty("item", item);
                save(player, edit(id, invalid), false);
            }

            // Output io-type and NBT fields are rejected.
            JsonObject invalid = valid.deepCopy();
            invalid.addProperty("io-type", "output");
            save(player, edit(id, invalid), false);
            for (String field : List.of("nbt", "nbt-display")) {
                invalid = valid.deepCopy();
                invalid.add(field, new JsonObject());
                save(player, edit(id, invalid), false);
            }

            // Other edit packets cannot target the durability requirement.
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 2, 1F, "minecraft:stone"), false);
            JsonObject group = IngredientGroupEditor.empty();
            group.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:iron_ingot"));
            // The group packet also targets index 0, and it must be refused because that slot
            // holds a durability requirement.
            save(player, new PktMachineEditorIngredientGroup(id, 0, group.toString(), "", 20, ""), false);

            // Malformed payloads and out-of-range indices are rejected, and an
            // invalid first save creates no recipe file.
            for (String payload : List.of("{}", "[]", "{")) {
                save(player, new PktMachineEditorDurability(id, 0, payload, "", 20, ""), false);
            }
            // Index -2 is below the -1 new-recipe marker, and 511 lies past the recipe's only
            // requirement.
            save(player, new PktMachineEditorDurability(id, -2, valid.toString(), "", 20, ""), false);
            save(player, new PktMachineEditorDurability(id, 511, valid.toString(), "", 20, ""), false);
            require(Files.readString(file).equals(before), "invalid edits and alternative packet routes cannot alter source");
            // A first save (index -1) with an empty payload under a separate id must fail without
            // creating invalidFile. The finally block deletes that path either way.
            save(player, new PktMachineEditorDurability(id + "_invalid", -1, "{}", machine, 20, ""), false);
            require(!Files.exists(invalidFile), "invalid first save creates no file");

            // Advanced source forms are not editable and stay unchanged on disk.
            for (String marker : List.of("nbt", "nbt-display", "ordinary", "group", "legacy")) {
                // Each variant is rebuilt from the baseline text, so only one marker applies per
                // pass. The group case reuses the ingredient group object built above.
                JsonObject advanced = JsonParser.parseString(before).getAsJsonObject();
                JsonArray requirements = advanced.getAsJsonArray("requirements");
                req = requirements.get(0).getAsJsonObject();
                if (marker.equals("ordinary")) {
                    requirements.set(0, BasicRequirementType.ITEM.create("minecraft:iron_pickaxe", false, 1, 1F));
                } else if (marker.equals("group")) {
                    requirements.set(0, group);
                } else if (marker.equals("legacy")) {
                    req.addProperty("item", "ore:toolPickaxe");
                } else {
                    req.add(marker, new JsonObject());
                }
                // canEdit must refuse the variant. The server save below must also fail, leaving
                // the file exactly as written.
                require(!DurabilityEditor.canEdit(requirements.get(0).getAsJsonObject()),
                        "advanced source not flattened: " + marker);
                Files.writeString(file, advanced.toString());
                reload(menu);
                save(player, edit(id, valid), false);
                require(read(file).equals(advanced), "server verifies actual source type and conditions: " + marker);
            }
            // Restoring the baseline and reloading returns the source to the editable zero-chance
            // form before the tag checks.
            Files.writeString(file, before);
            reload(menu);

            // A tag selector is only accepted when the source already uses that tag.
            JsonObject tagged = DurabilityEditor.create("tag:minecraft:pickaxes", 2, 10, 1F);
            // The source still names a single item, so a tag payload is refused at this point.
            save(player, edit(id, tagged), false);
            recipe = read(file);
            recipe.getAsJsonArray("requirements").set(0, tagged);
            Files.writeString(file, recipe.toString());
            reload(menu);
            // Once the source itself uses the tag, the item-based valid payload is refused, while
            // the same tag with amount 3 saves.
            save(player, edit(id, valid), false);
            tagged.addProperty("amount", 3);
            save(player, edit(id, tagged), true);
            require(snapshot(menu, id).get("item").getAsString().equals("tag:minecraft:pickaxes"),
                    "tag stays a selector in snapshots");
            // The tagged requirement has chance 1 and amount 3. The runtime check therefore
            // expects 90 damage at batch 3, and it also runs the tag branch.
            checkRuntime(level, origin, id, false);
            // Each replacement must throw: a non-tool item, an item source switched to a tag, and
            // a tag source switched to an item.
            expectInvalid(() -> RequirementResourceSelection.replace(valid, "minecraft:stone"));
            expectInvalid(() -> RequirementResourceSelection.replace(valid, "tag:minecraft:pickaxes"));
            expectInvalid(() -> RequirementResourceSelection.replace(tagged, "minecraft:iron_pickaxe"));

            // A player without permission is denied without touching the file.
            FakePlayer denied = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DurabilityDenied")) {
                @Override
                public boolean m_20310_(int level) {
                    return false;
                }
            };
            // The denied player's menu is built from the current snapshot, so its request carries
            // the same revision as the accepted saves.
            denied.f_36096_ = new MenuMachineEditor(21, denied.m_150109_(), menu.snapshot());
            before = Files.readString(file);
            save(denied, edit(id, tagged), false);
            require(Files.readString(file).equals(before), "permission denied before file mutation");

            Modularmachinery.LOG.info("[MMCE][durability-editor-regression] PASS: authenticated wire/first save/disk/reload/snapshots, uses/batch/damage/break/zero-chance/tag runtime, source alias/metadata/cancel, malformed/advanced/source-type/permission rejection");
        } finally {
            // Restoring the menu and deleting both files happens even on failure. The final reload
            // drops the deleted test recipe from the loaded set.
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(invalidFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Places an item input bus at an offset from origin, runs the loaded requirement against tools
     * in it, and restores the block afterwards. noCharge marks a zero-chance requirement. Starting
     * and planning still need a usable tool, but a successful consume must leave zero damage, and
     * the consume result is not asserted for unpayable stacks.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, String id, boolean noCharge) {
        RequirementItem requirement = (RequirementItem) MachineReloadListener.getRecipeLoader()
                .getRecipe(id).requirements().get(0);
        // The same (1, 0, 0) offset is used for the fixture pattern's single part below.
        BlockPos inputPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        BlockState previous = level.m_8055_(inputPos);
        // The previous block state and its data are captured first, so the finally block can put
        // the world back even when an assertion fails.
        CompoundTag previousData = BlockDataSnapshot.take(level, inputPos);
        try {
            level.m_7731_(inputPos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(inputPos)).getInventory();
            // Slots are emptied so leftover stacks cannot pay the requirement.
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine fixtureMachine = new DynamicMachine("durability_fixture", "Durability", pattern);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, fixtureMachine, new MachineVariables(), pattern);
            // An empty bus cannot start the requirement, even at zero chance.
            require(!requirement.canStart(context), "zero-chance and tags still need usable tools");
            // Worked case: amount 2 and consumeDurability 10 at batch 3 give 2 × 10 × 3 = 60
            // damage on one stack whose count stays 1. The hard-coded 30 assumes consumeDurability
            // 10, which holds for each requirement run passes in.
            ItemStack tool = new ItemStack(Items.f_42385_);
            inventory.setStackInSlot(0, tool);
            require(requirement.canStart(context)
                            && MachineTicker.consumeInputs(List.of(requirement), context, 3)
                            && inventory.getStackInSlot(0).m_41613_() == 1
                            && inventory.getStackInSlot(0).m_41773_()
                            == (noCharge ? 0 : requirement.getAmount() * 30),
                    "saved use count is multiplied by batch; each use damages one tool rather than consuming an item");
            // In the zero-chance case, the short-circuit skips the consume call, so only start and
            // plan are checked to refuse this stack.
            ItemStack nonTool = new ItemStack(Items.f_41905_);
            inventory.setStackInSlot(0, nonTool);
            require(!requirement.canStart(context)
                    && !ItemInputPlan.plan(context, List.of(requirement), 1, false).valid()
                    && (noCharge || !MachineTicker.consumeInputs(List.of(requirement), context, 1)),
                    "non-tool cannot pay durability input");

            // A tool with a single use left cannot pay the requirement and stays undamaged.
            ItemStack nearlyBroken = new ItemStack(Items.f_42385_);
            // Damage is set to one below the maximum, leaving one point of durability, which is
            // below consumeDurability 10.
            nearlyBroken.m_41721_(nearlyBroken.m_41776_() - 1);
            inventory.setStackInSlot(0, nearlyBroken);
            require(!requirement.canStart(context)
                            && !ItemInputPlan.plan(context, List.of(requirement), 1, false).valid()
                            && (noCharge || !MachineTicker.consumeInputs(List.of(requirement), context, 1))
                            && inventory.getStackInSlot(0).m_41773_() == nearlyBroken.m_41776_() - 1,
                    "insufficient uses never partly damage a tool even at zero probability");
            // Charging cases only. Slot 0 still holds the untouched nearlyBroken stack, and the
            // loop fills slots 1 to amount − 1 with the same kind of stack. Amount 2 gives two
            // such tools, and amount 3 gives three.
            if (!noCharge) {
                // Single remaining uses spread over several tools together pay the requirement.
                for (int slot = 1; slot < requirement.getAmount(); slot++) {
                    ItemStack secondTool = new ItemStack(Items.f_42385_);
                    secondTool.m_41721_(secondTool.m_41776_() - 1);
                    inventory.setStackInSlot(slot, secondTool);
                }
                require(MachineTicker.consumeInputs(List.of(requirement), context, 1),
                        "last partial uses summed across tools");
                // Each of those slots must be empty after the single consume call.
                for (int slot = 0; slot < requirement.getAmount(); slot++) {
                    require(inventory.getStackInSlot(slot).m_41619_(), "used-up tools break");
                }
                // Only a tag source reaches this branch. Its tools broke above, so slot 0 gets a
                // different item, which must take amount × 10 damage at batch 1, or 30 for amount
                // 3.
                if (requirement.getRawId().startsWith("tag:")) {
                    inventory.setStackInSlot(0, new ItemStack(Items.f_42390_));
                    require(MachineTicker.consumeInputs(List.of(requirement), context, 1)
                                    && inventory.getStackInSlot(0).m_41773_()
                                    == requirement.getAmount() * 10,
                            "tag accepts a second actual tool member");
                }
            }
        } finally {
            BlockDataSnapshot.restore(level, inputPos, previous, previousData);
        }
    }

    /**
     * Edits always target requirement index 0 of an existing recipe with blank machine and name
     * fields. Only run's first save uses index -1.
     */
    private static PktMachineEditorDurability edit(String id, JsonObject requirement) {
        return new PktMachineEditorDurability(id, 0, requirement.toString(), "", 20, "");
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The menu snapshot is replaced after each reload because save derives the request's revision
     * from it. Without this, a stale snapshot would send an outdated revision.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Walks each machine's recipe list in the snapshot JSON and returns the first requirement of
     * the recipe named id. Throws AssertionError when no recipe has that name.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        for (JsonElement machineElement : JsonParser.parseString(menu.snapshot())
                .getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipeElement : machineElement.getAsJsonObject().getAsJsonArray("recipes")) {
                JsonObject recipe = recipeElement.getAsJsonObject();
                if (id.equals(recipe.get("name").getAsString())) {
                    return recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
                }
            }
        }
        throw new AssertionError("Durability missing from snapshot");
    }

    /**
     * The request is encoded to a buffer and decoded again before processing, so each edit also
     * passes through the packet's wire format. The revision comes from the menu's current
     * snapshot, and the request id is random.
     */
    private static void save(FakePlayer player, Object edit, boolean expectedSuccess) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), edit);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            // The server's reply message is appended, so a failed expectation shows why the save
            // was accepted or refused.
            require(reply.result().success() == expectedSuccess, "save result: " + reply.result().message());
            if (expectedSuccess) {
                // A successful save must already have reloaded and synced the menu when it replies.
                require(reply.snapshot() != null
                                && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "reload/sync precede acknowledgement");
            }
        } finally {
            // Releasing in finally frees the buffer even when an assertion throws.
            buffer.release();
        }
    }

    /**
     * Passes only when the operation throws a RuntimeException. A normal return counts as the
     * invalid input being accepted, and any Error, including AssertionError, propagates unchanged.
     */
    private static void expectInvalid(Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException expected) {
            return;
        }
        throw new AssertionError("Invalid durability replacement accepted");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Durability editor: " + message);
        }
    }

    /**
     * Fake player whose m_20310_ returns true for every argument, so run's edits pass that check.
     * The anonymous player in run returns false to test refusal.
     */
    private static final class FakeEditorPlayer extends FakePlayer {
        FakeEditorPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_20310_(int level) {
            return true;
        }
    }

}
