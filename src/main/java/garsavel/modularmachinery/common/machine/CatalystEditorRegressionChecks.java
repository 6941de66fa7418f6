/*
 * Runs an end-to-end regression check of the catalyst ingredient-group editor against a live
 * server level, and throws an AssertionError on the first expectation that fails. Every edit
 * travels as a request packet that is encoded, decoded and processed for a player whose open
 * container is a machine editor menu. After each step the recipe JSON on disk, the reloaded recipe
 * and the menu's snapshot are checked. A temporary input bus placed near the origin confirms that
 * saved modifiers change runtime values and that catalysts are consumed as saved. The finally
 * blocks restore the menu, delete the temporary files, put back the block and reload the recipes.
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
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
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

/**
 * Holds only static members and has a private constructor, so it is never instantiated; run is the
 * single entry point.
 */
public final class CatalystEditorRegressionChecks {
    private CatalystEditorRegressionChecks() {}

    /**
     * Walks through the same recipe file in sequence: first save, hand-edited source, detached
     * draft edit, modifier delete, invalid payloads, advanced sources, then a denied player. Each
     * later step relies on the file contents left by the step before it.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The dashes are stripped from a random UUID so each run writes a fresh recipe id and file
        // that cannot collide with an existing recipe.
        String id = "catalyst_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        // This sibling path is only checked for absence, to show that a rejected first save
        // creates no file.
        Path invalidFile = file.resolveSibling(id + "_invalid.json");
        // Uses whichever machine the loader yields first; if no machine is loaded, next() throws
        // before anything is written.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        // A local FakePlayer subclass, so the editor's permission check passes without real
        // operator rights.
        class AuthorizedPlayer extends FakePlayer {
            AuthorizedPlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            // Always reports the permission level required by the editor.
            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        AuthorizedPlayer player = new AuthorizedPlayer(
            level,
            new GameProfile(UUID.randomUUID(), "CatalystEditor"));
        // The player's current container is kept so that the finally block can put it back.
        AbstractContainerMenu originalMenu = player.f_36096_;
        MenuMachineEditor menu = new MenuMachineEditor(
            20, player.m_150109_(), PktMachineEditorRequest.snapshot());
        // save() reads the menu from this field, so the editor menu must be installed before the
        // first request.
        player.f_36096_ = menu;
        try {
            // Builds an empty catalyst group with two candidates, a plain item and a tag entry,
            // plus four modifiers. The modifiers are duration ×0.5, energy ×0.5, output item ×2.0
            // and an operation 0 output fluid modifier of 0.1 that affects chance.
            JsonObject group = CatalystEditor.empty();
            group.getAsJsonArray("items")
                .add(IngredientGroupEditor.candidate("minecraft:iron_ingot"));
            group.getAsJsonArray("items")
                .add(IngredientGroupEditor.candidate("tag:minecraft:planks"));
            JsonArray mods = group.getAsJsonArray("modifiers");
            mods.add(modifier("duration", false, 1, 0.5F, false));
            mods.add(modifier("energy", false, 1, 0.5F, false));
            mods.add(modifier("item", true, 1, 2.0F, false));
            mods.add(modifier("fluid", true, 0, 0.1F, true));
            // Index -1 together with a machine name and a recipe time of 100 makes this the first
            // save that creates the recipe file.
            save(player, new PktMachineEditorIngredientGroup(
                id, -1, group.toString(), machine, 100, "催化剂测试"), true);
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            // The first requirement must load as a RequirementCatalyst that carries all four
            // modifiers.
            require(loaded.requirements().get(0) instanceof RequirementCatalyst catalyst
                && catalyst.getModifiers().size() == 4,
                "first requirement creates real catalyst with all modifiers");
            // The snapshot sent back to the menu must still describe a group the editor accepts,
            // or later drafts could not be made from it.
            require(IngredientGroupEditor.canEdit(
                snapshotGroup(menu.snapshot(), id)),
                "authoritative catalyst snapshot remains editable");
            // Adds notes on the recipe, the group, each candidate and each modifier, plus a
            // tooltip, straight into the JSON. Later steps use these notes to check that editor
            // saves keep source metadata.
            JsonObject source = read(file);
            source.addProperty("authorNote", "recipe note");
            JsonObject root = source.getAsJsonArray("requirements")
                .get(0).getAsJsonObject();
            root.addProperty("authorNote", "catalyst note");
            JsonArray tips = new JsonArray();
            tips.add("效果说明");
            root.add("tooltips", tips);
            root.getAsJsonArray("items").get(0)
                .getAsJsonObject().addProperty("authorNote", "iron note");
            root.getAsJsonArray("items").get(1)
                .getAsJsonObject().addProperty("authorNote", "tag note");
            for (int i = 0; i < 4; i++) {
                root.getAsJsonArray("modifiers").get(i).getAsJsonObject()
                    .addProperty("authorNote", "mod " + i);
            }
            // Three ordinary requirements are appended at indices 1 to 3 (output item amount 2,
            // input energy 200, output fluid chance 0.2). checkRuntime reads them back at exactly
            // those indices.
            source.getAsJsonArray("requirements").add(
                BasicRequirementType.ITEM.create(
                    "minecraft:copper_ingot", true, 2, 1.0F));
            source.getAsJsonArray("requirements").add(
                BasicRequirementType.ENERGY.create("", false, 200, 1.0F));
            source.getAsJsonArray("requirements").add(
                BasicRequirementType.FLUID.create(
                    "minecraft:water", true, 100, 0.2F));
            // The file is written directly rather than through the editor, so a reload is needed
            // before the loader and the menu snapshot see it.
            Files.writeString(file, source.toString());
            reload(menu);
            loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            checkRuntime(level, origin, loaded, true);
            // Round-trips the loaded recipe through the snapshot codec with an empty map, to check
            // that network snapshots keep the modifiers, the tooltip and the batch exemption.
            MachineRecipe decoded = RecipeSnapshotCodec.decode(
                RecipeSnapshotCodec.encode(loaded, Map.of()));
            RequirementCatalyst synced =
                (RequirementCatalyst) decoded.requirements().get(0);
            require(synced.getModifiers().size() == 4
                && synced.getTooltips().equals(List.of("效果说明"))
                && synced.isParallelizeUnaffected(),
                "snapshots keep effects, tooltips and source batch exemption");
            // Scaling by 0.25 with a multiply operation that affects chance turns the catalyst
            // chance from 1 into 0.25 and sets the first candidate's weight to 0.25. Its amount
            // and its min and max stay 1.
            RequirementCatalyst chanceScaled =
                (RequirementCatalyst) synced.scaled(
                    0.25F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, true);
            require(chanceScaled.getChance() == 0.25F
                && ((RequirementItem) chanceScaled.getIngredients().get(0))
                    .getAmount() == 1
                && ((RequirementIngredientArray.Candidate)
                        chanceScaled.getCandidates().get(0)).minAmount() == 1
                && ((RequirementIngredientArray.Candidate)
                        chanceScaled.getCandidates().get(0)).maxAmount() == 1
                && ((RequirementIngredientArray.Candidate)
                        chanceScaled.getCandidates().get(0)).weight() == 0.25F,
                "source-style chance modifier changes catalyst chance/weight "
                    + "without changing amounts");
            // The draft is detached from disk: it reorders candidates and modifiers and sets
            // chance 0, and the file must stay byte-identical until save is called.
            String before = Files.readString(file);
            JsonObject draft = IngredientGroupEditor.draft(
                snapshotGroup(menu.snapshot(), id));
            // Chance 0 is what makes the second runtime check expect the catalyst to be kept
            // rather than consumed.
            draft.addProperty("chance", 0);
            JsonElement candidate = draft.getAsJsonArray("items").remove(0);
            draft.getAsJsonArray("items").add(candidate);
            // After the move, index 1 holds the candidate that was originally first, and only its
            // item id is replaced.
            draft.getAsJsonArray("items").get(1).getAsJsonObject()
                .addProperty("item", "minecraft:gold_ingot");
            // Moving modifier 0 to the end puts it at index 3, where its note "mod 0" is expected
            // after saving.
            JsonElement moved = draft.getAsJsonArray("modifiers").remove(0);
            draft.getAsJsonArray("modifiers").add(moved);
            require(Files.readString(file).equals(before),
                "detached candidate and modifier changes are cancellable");
            save(player, edit(id, draft), true);
            JsonObject saved = read(file);
            JsonObject changed = saved
                .getAsJsonArray("requirements").get(0).getAsJsonObject();
            // Notes follow each entry's origin rather than its position: the tag candidate moves
            // to index 0 with "tag note", and the replaced candidate at index 1 keeps "iron note".
            // The temporary editor-origin-index keys must not reach the file.
            require(saved.get("authorNote").getAsString().equals("recipe note")
                && changed.get("authorNote").getAsString()
                    .equals("catalyst note")
                && changed.getAsJsonArray("tooltips").equals(tips)
                && changed.getAsJsonArray("items").get(0).getAsJsonObject()
                    .get("authorNote").getAsString().equals("tag note")
                && changed.getAsJsonArray("items").get(1).getAsJsonObject()
                    .get("authorNote").getAsString().equals("iron note")
                && changed.getAsJsonArray("modifiers").get(3).getAsJsonObject()
                    .get("authorNote").getAsString().equals("mod 0")
                && !Files.readString(file).contains("editor-origin-index"),
                "metadata follows candidate/modifier origins, tooltips retained,"
                    + " editor indices omitted");
            // consume=false: the catalyst is now saved with chance 0, so it should remain in the
            // bus after consumption.
            checkRuntime(level, origin,
                MachineReloadListener.getRecipeLoader().getRecipe(id), false);
            draft = IngredientGroupEditor.draft(
                snapshotGroup(menu.snapshot(), id));
            // Dropping the first of the four modifiers must leave three after the save reloads the
            // recipe.
            draft.getAsJsonArray("modifiers").remove(0);
            save(player, edit(id, draft), true);
            require(((RequirementCatalyst) MachineReloadListener.getRecipeLoader()
                .getRecipe(id).requirements().get(0)).getModifiers().size() == 3,
                "delete modifier persists after reload");
            // Captures the file and a valid draft; every save up to the check below must be
            // rejected and leave the file exactly as it is now.
            before = Files.readString(file);
            JsonObject valid = IngredientGroupEditor.draft(
                snapshotGroup(menu.snapshot(), id));
            // Malformed payloads: an empty object, an array and truncated JSON.
            for (String payload : List.of("{}", "[]", "{")) {
                save(player, new PktMachineEditorIngredientGroup(
                    id, 0, payload, "", 20, ""), false);
            }
            // Each key in turn gets wrong types or out-of-range values on the first modifier of a
            // fresh copy, so every case is rejected for one reason only.
            for (String key : List.of(
                "operation", "multiplier", "io", "target", "affectChance"
            )) {
                List<String> list = switch (key) {
                    case "operation" -> List.of("-1", "2", "1.5", "\"1\"");
                    case "multiplier" -> List.of("\"2\"", "\"NaN\"", "1e100");
                    case "io" -> List.of("\"both\"", "null");
                    case "target" -> List.of("\"missing:custom\"", "null");
                    default -> List.of("\"true\"", "1");
                };
                for (String value : list) {
                    JsonObject bad = valid.deepCopy();
                    bad.getAsJsonArray("modifiers").get(0).getAsJsonObject()
                        .add(key, JsonParser.parseString(value));
                    save(player, edit(id, bad), false);
                }
            }
            // A chance-affecting modifier aimed at duration or energy is rejected.
            for (String target : List.of("duration", "energy")) {
                JsonObject bad = valid.deepCopy();
                bad.getAsJsonArray("modifiers")
                    .add(modifier(target, false, 1, 1.0F, true));
                save(player, edit(id, bad), false);
            }
            // A catalyst group may not be switched to output, nor have its type changed to
            // ingredient_array_input.
            JsonObject bad = valid.deepCopy();
            bad.addProperty("io-type", "output");
            save(player, edit(id, bad), false);
            bad = valid.deepCopy();
            bad.addProperty("type", "modularmachinery:"
                + "ingredient_array_input");
            save(player, edit(id, bad), false);
            // An unknown origin index (999) and an origin index shared by two modifiers are both
            // rejected.
            bad = valid.deepCopy();
            bad.getAsJsonArray("modifiers").get(0).getAsJsonObject()
                .addProperty("editor-origin-index", 999);
            save(player, edit(id, bad), false);
            bad = valid.deepCopy();
            bad.getAsJsonArray("modifiers").get(1).getAsJsonObject()
                .add("editor-origin-index",
                    bad.getAsJsonArray("modifiers").get(0).getAsJsonObject()
                        .get("editor-origin-index"));
            save(player, edit(id, bad), false);
            // A candidate amount of 0 and a group chance of 1.1 are both out of range.
            bad = valid.deepCopy();
            bad.getAsJsonArray("items").get(0).getAsJsonObject()
                .addProperty("amount", 0);
            save(player, edit(id, bad), false);
            bad = valid.deepCopy();
            bad.addProperty("chance", 1.1F);
            save(player, edit(id, bad), false);
            bad = valid.deepCopy();
            // The loop runs 33 times (0 through 32), adding 33 modifiers to the 3 already present,
            // so the group holds 36 and goes over the editor's modifier limit.
            for (int i = 0; i <= 32; i++) {
                bad.getAsJsonArray("modifiers").add(
                    CatalystEditor.modifier());
            }
            save(player, edit(id, bad), false);
            require(Files.readString(file).equals(before),
                "invalid data cannot alter source");
            // A first save whose payload is invalid must fail without creating the recipe file.
            save(player, new PktMachineEditorIngredientGroup(
                id + "_invalid", -1, "{}", machine, 20, ""), false);
            require(!Files.exists(invalidFile),
                "invalid first save cannot create source");
            // Each pass writes a source carrying one field the editor does not model (nbt, an
            // unsupported target, a fractional operation or a string flag). It checks that the
            // client helper refuses the group and that the server also refuses a valid save over
            // it.
            for (String field : List.of(
                "nbt", "target", "operation", "affectChance"
            )) {
                JsonObject advanced = JsonParser.parseString(before)
                    .getAsJsonObject();
                JsonObject advancedGroup = advanced
                    .getAsJsonArray("requirements").get(0).getAsJsonObject();
                if (field.equals("nbt")) {
                    advancedGroup.add("nbt", JsonParser.parseString(
                        "{\"quality\":\"3\"}"));
                } else {
                    JsonObject mod = advancedGroup
                        .getAsJsonArray("modifiers").get(0).getAsJsonObject();
                    mod.add(field, JsonParser.parseString(
                        field.equals("target") ? "\"modularmachinery:gas\""
                            : field.equals("operation") ? "1.5" : "\"true\""));
                }
                // canEdit must report false, so the group is never flattened into a simpler draft.
                require(!IngredientGroupEditor.canEdit(advancedGroup),
                    "advanced or malformed source is not flattened: "
                        + field);
                // The advanced source is written and reloaded so the server judges the real file
                // rather than the draft; the parsed file must still equal it afterwards.
                Files.writeString(file, advanced.toString());
                reload(menu);
                save(player, edit(id, valid), false);
                require(read(file).equals(advanced),
                    "source protection is verified on server: " + field);
            }
            // Restores the accepted source before the permission check, so its comparison uses the
            // same baseline.
            Files.writeString(file, before);
            reload(menu);
            // Local FakePlayer subclass that fails the permission check.
            class DeniedPlayer extends FakePlayer {
                DeniedPlayer(ServerLevel level, GameProfile name) {
                    super(level, name);
                }

                // Never reports the permission level required by the editor.
                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            DeniedPlayer denied = new DeniedPlayer(
                level, new GameProfile(UUID.randomUUID(), "CatalystDenied"));
            // The denied player gets its own editor menu built from the current snapshot, so its
            // request carries a valid revision and can fail only on permission.
            denied.f_36096_ = new MenuMachineEditor(
                20, denied.m_150109_(), menu.snapshot());
            // The save must be refused and leave the file unchanged.
            save(denied, edit(id, valid), false);
            require(Files.readString(file).equals(before),
                "permission denied without source mutation");
            Modularmachinery.LOG.info(
                "[MMCE][catalyst-editor-regression] PASS: "
                + "authenticated wire/first save/disk/reload/snapshots, "
                + "optional presence effects, zero-chance effect without "
                + "consumption, one catalyst per batch, modifier "
                + "targets/order/delete, metadata/tooltips/cancel, "
                + "invalid/advanced/permission rejection");
        } finally {
            // Cleanup runs whether the checks pass or throw: the container is restored, both
            // possible files are removed and the recipes are reloaded without the test recipe.
            player.f_36096_ = originalMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(invalidFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Places an item input bus one block from the origin and builds a fixture machine context. It
     * checks catalyst activation, the modifier effects and consumption against the given recipe;
     * consume selects the expectations for a catalyst chance of 1 (true) or 0 (false).
     */
    private static void checkRuntime(
        ServerLevel level, BlockPos origin,
        MachineRecipe recipe, boolean consume
    ) {
        BlockPos pos = StructureMatcher.toWorldOffset(
            origin, Direction.NORTH, 1, 0, 0);
        BlockState before = level.m_8055_(pos);
        // Both the prior block state and its stored data are kept so the finally block can put the
        // position back as it was.
        CompoundTag previousData = BlockDataSnapshot.take(level, pos);
        try {
            level.m_7731_(pos, RegistryBlocks.itemInputBus.get()
                .m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable)
                ((TileItemBus) level.m_7702_(pos)).getInventory();
            // Every slot is cleared first, so the first check sees no catalyst at all.
            for (int i = 0; i < inventory.getSlots(); i++) {
                inventory.setStackInSlot(i, ItemStack.f_41583_);
            }
            // The fixture pattern has a single part at offset 1,0,0 and a fresh MachineVariables;
            // the crafting context is built against it.
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(
                1, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine(
                "catalyst_fixture", "Catalyst", pattern);
            MachineContext context = new MachineContext(
                level, origin, Direction.NORTH,
                machine, new MachineVariables(), pattern);
            RecipeCraftingContext run =
                RecipeCraftingContext.withModifiers(
                    recipe, List.of(), context);
            // With no catalyst present nothing is active, the duration stays at the recipe's 100,
            // the optional catalyst can still start, and the output item keeps amount 2. The
            // message includes every value for diagnosis.
            require(run.activeCatalystIndices().isEmpty()
                && run.effectiveDuration() == 100
                && run.getRequirements().get(0).canStart(context)
                && ((RequirementItem) run.getRequirements().get(1))
                    .getAmount() == 2,
                "absent catalyst is optional and applies no effect: "
                    + "active=" + run.activeCatalystIndices()
                    + ", duration=" + run.effectiveDuration()
                    + ", base=" + recipe.recipeTime()
                    + ", canStart=" + run.getRequirements().get(0)
                        .canStart(context)
                    + ", output=" + ((RequirementItem) run.getRequirements()
                        .get(1)).getAmount());
            // The item placed depends on consume, because the second call runs after the draft
            // changed which candidates the catalyst accepts.
            inventory.setStackInSlot(0, new ItemStack(
                consume ? Items.f_42416_ : Items.f_42417_));
            run = RecipeCraftingContext.withModifiers(
                recipe, List.of(), context);
            // With the catalyst active: duration 100 × 0.5 = 50, output amount 2 × 2.0 = 4, energy
            // 200 × 0.5 = 100 per tick, and fluid chance 0.2 + 0.1 = 0.3, with a 1e-6 tolerance
            // for float rounding.
            require(run.activeCatalystIndices().contains(0)
                && run.effectiveDuration() == 50
                && ((RequirementItem) run.getRequirements().get(1))
                    .getAmount() == 4
                && ((RequirementEnergy) run.getRequirements().get(2))
                    .getEnergyPerTick() == 100
                && Math.abs(((RequirementFluid) run.getRequirements()
                    .get(3)).getChance() - 0.3F) < 1e-06,
                "saved modifiers affect duration, energy, output amount and"
                    + " fluid probability when present");
            // Consuming with a count of 4 takes at most one catalyst, so a single-item stack is
            // emptied when chance is 1 and keeps its count of 1 when chance is 0.
            require(MachineTicker.consumeInputs(
                List.of(run.getRequirements().get(0)), context, 4)
                && (consume
                    ? inventory.getStackInSlot(0).m_41619_()
                    : inventory.getStackInSlot(0).m_41613_() == 1),
                "chance 1 consumes one catalyst per batch; chance 0 keeps"
                    + " catalyst while effect remains active");
            // Two members of the tag candidate are tried in turn; each must activate the catalyst
            // and follow the same consumption rule.
            for (Item item : List.of(Items.f_42647_, Items.f_42753_)) {
                inventory.setStackInSlot(0, new ItemStack(item));
                run = RecipeCraftingContext.withModifiers(
                    recipe, List.of(), context);
                require(run.activeCatalystIndices().contains(0)
                    && run.effectiveDuration() == 50
                    && MachineTicker.consumeInputs(
                        List.of(run.getRequirements().get(0)), context, 4)
                    && (consume
                        ? inventory.getStackInSlot(0).m_41619_()
                        : inventory.getStackInSlot(0).m_41613_() == 1),
                    "tag catalyst accepts actual members and respects "
                        + "consume chance");
            }
            // An item outside the candidates must leave no catalyst active.
            inventory.setStackInSlot(0, new ItemStack(Items.f_41905_));
            require(RecipeCraftingContext.withModifiers(
                recipe, List.of(), context).activeCatalystIndices().isEmpty(),
                "unrelated item cannot activate a tag catalyst");
            // An ordinary ingredient array with a single tag input of amount 2 and chance 1.0
            // checks that tag matching does not reduce the required quantity.
            RequirementIngredientArray tagInput =
                new RequirementIngredientArray(
                    List.of(new RequirementItem(
                        IOType.INPUT, "tag:minecraft:planks", 2)), 1.0F);
            // One item is below the declared amount of 2, so the input neither starts nor
            // consumes, and the stack keeps its single item.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42647_));
            require(!tagInput.canStart(context)
                && !MachineTicker.consumeInputs(
                    List.of(tagInput), context, 1)
                && inventory.getStackInSlot(0).m_41613_() == 1,
                "tag input requires its actual declared quantity");
            // With exactly two items it starts and consumes both, leaving the slot empty.
            inventory.setStackInSlot(0, new ItemStack(Items.f_42647_, 2));
            require(tagInput.canStart(context)
                && MachineTicker.consumeInputs(
                    List.of(tagInput), context, 1)
                && inventory.getStackInSlot(0).m_41619_(),
                "ordinary tag alternative consumes the declared quantity");
        } finally {
            // Restored even when a check throws, so the bus does not remain in the level.
            BlockDataSnapshot.restore(level, pos, before, previousData);
        }
    }

    /**
     * Starts from the editor's default modifier and sets target (namespaced under
     * modularmachinery), io side, operation, multiplier and affectChance.
     */
    private static JsonObject modifier(
        String target, boolean output, int operation,
        float value, boolean chance
    ) {
        JsonObject mod = CatalystEditor.modifier();
        mod.addProperty("target", "modularmachinery:" + target);
        mod.addProperty("io", output ? "output" : "input");
        mod.addProperty("operation", operation);
        mod.addProperty("multiplier", value);
        mod.addProperty("affectChance", chance);
        return mod;
    }

    /**
     * Edits use index 0, an empty machine name and 20 as the fourth argument, in contrast to the
     * first save, which passes -1 and a machine.
     */
    private static PktMachineEditorIngredientGroup edit(
        String id, JsonObject group
    ) {
        return new PktMachineEditorIngredientGroup(
            id, 0, group.toString(), "", 20, "");
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * After reloading, the menu's snapshot has to be replaced; otherwise drafts and save revisions
     * would come from the recipe state before the reload.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes in the snapshot JSON for the given name and returns that
     * recipe's first requirement, which is the catalyst group.
     */
    private static JsonObject snapshotGroup(String snapshot, String id) {
        for (JsonElement machine : JsonParser.parseString(snapshot)
            .getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject()
                .getAsJsonArray("recipes")) {
                if (id.equals(recipe.getAsJsonObject()
                    .get("name").getAsString())) {
                    return recipe.getAsJsonObject()
                        .getAsJsonArray("requirements").get(0).getAsJsonObject();
                }
            }
        }
        // Reached only when no recipe in the snapshot has the id.
        throw new AssertionError("Catalyst missing from snapshot");
    }

    /**
     * Sends a mutation as the player's open editor menu would, then checks that success or failure
     * matches expected.
     */
    private static void save(
        FakePlayer player, Object mutation, boolean expected
    ) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        // The revision is derived from the menu's current snapshot; a stale snapshot would give a
        // revision that no longer matches the server.
        PktMachineEditorRequest request = new PktMachineEditorRequest(
            menu.f_38840_,
            UUID.randomUUID(),
            EditorSaveState.revision(menu.snapshot()),
            mutation);
        // Encoding into a fresh buffer and decoding it again puts the packet's wire format on
        // every save path.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply =
                PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            // The server's message is included so a mismatch explains why the save succeeded or
            // failed.
            require(reply.result().success() == expected,
                "save result: " + reply.result().message());
            // A successful save must return a snapshot, and the menu must already equal the
            // server's current snapshot, showing the reload and sync happened before the reply.
            if (expected) {
                require(reply.snapshot() != null
                    && menu.snapshot().equals(
                        PktMachineEditorRequest.snapshot()),
                    "reload and authoritative sync precede acknowledgement");
            }
        } finally {
            // The pooled-style buffer is released even if processing throws.
            buffer.release();
        }
    }

    /**
     * Every failure message gets a common prefix, and the AssertionError stops the rest of the
     * run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Catalyst editor: " + message);
        }
    }
}
