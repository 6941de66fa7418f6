/*
 * Drives the machine editor's fuel-requirement save path on the server and checks what reaches
 * disk, the recipe loader and the machine runtime. Every mutation goes through save(), which
 * builds a request from the menu's window id and revision, sends it through the packet encode and
 * decode, and then processes it for a fake player. Each success is verified by reading the recipe
 * file back and by checkRuntime, which places an item input bus beside the origin and drives
 * canStart, getMaxParallelism and MachineTicker.consumeInputs against real stacks. The shared
 * state is the recipe file, the menu snapshot (save takes its revision from it and reload
 * refreshes it) and the player's container field, all restored in the final block.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorDurability;
import garsavel.modularmachinery.common.network.PktMachineEditorFuel;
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
 * Holds only static helpers; every failed check throws AssertionError and stops the run.
 */
public final class FuelEditorRegressionChecks {

    private FuelEditorRegressionChecks() {}

    /**
     * Needs at least one loaded machine and room one block north-relative of origin for the bus
     * fixture; the recipe file is always deleted and recipes reloaded at the end, even when a
     * check fails.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Stripping the hyphens from a random UUID gives a recipe id that will not collide with
        // existing recipe files, so the run never overwrites real data.
        String id = "fuel_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        // This sibling path is only probed to prove that a rejected first save creates no file.
        Path invalidFile = file.resolveSibling(id + "_invalid.json");
        // Takes whichever machine the loader yields first; iterator().next() throws
        // NoSuchElementException if no machine is loaded.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();

        // Overriding m_20310_ to return true lets this player pass every permission-level check;
        // DeniedFuelPlayer below is the same player with the answer flipped.
        class AuthorizedFuelPlayer extends FakePlayer {
            AuthorizedFuelPlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        AuthorizedFuelPlayer player = new AuthorizedFuelPlayer(level, new GameProfile(UUID.randomUUID(), "FuelEditor"));
        // The player's current menu is kept so the finally block can put it back.
        AbstractContainerMenu oldMenu = player.f_36096_;
        // save() casts player.f_36096_ to MenuMachineEditor, so this menu must be installed before
        // the first save; its snapshot also supplies the revision each request carries.
        MenuMachineEditor menu = new MenuMachineEditor(22, player.m_150109_(), PktMachineEditorRequest.snapshot());
        player.f_36096_ = menu;
        try {
            // Index -1 creates the recipe: a 1,600 burn budget at chance 1 with a recipe time of
            // 100, expected to succeed.
            save(player, new PktMachineEditorFuel(id, -1, FuelEditor.create(1_600, 1F).toString(), machine, 100, "燃料编辑测试"), true);
            JsonObject source = read(file);
            // The recipe time must stay 100 and no amount may be written, showing the burn budget
            // is stored apart from recipe duration and quantity.
            require(source.get("recipeTime").getAsInt() == 100
                            && !requirement(source).has("amount")
                            && requirement(source).get("item").getAsString().equals("any:fuel"),
                    "first save uses source item any:fuel and separates burn budget from recipe duration and quantity");
            require(FuelEditor.canEdit(snapshot(menu, id)) && RequirementResourceSelection.key(snapshot(menu, id)).isEmpty() && !RequirementResourceSelection.canReplace(snapshot(menu, id)), "fuel snapshot remains editable without resource replacement");

            // A 1,600 budget with full chance takes the mixed-fuel branch of checkRuntime with
            // charging on.
            checkRuntime(level, origin, id, 1_600, false);

            // Fields the editor does not produce are written straight to the file, so the next
            // save must carry them through unchanged: notes, an amount, an upper-case selector and
            // trigger settings.
            source.addProperty("authorNote", "recipe note");
            JsonObject requirement = requirement(source);
            requirement.addProperty("authorNote", "fuel note");
            requirement.addProperty("amount", 64);
            requirement.addProperty("item", "ANY:FUEL");
            requirement.addProperty("triggerTime", 12);
            requirement.addProperty("triggerRepeatable", true);
            Files.writeString(file, source.toString());
            // Reloading refreshes the menu snapshot so the next request carries a revision
            // matching the hand-edited file.
            reload(menu);
            String before = Files.readString(file);
            // Changing a deep copy of the snapshot only touches local data; the file stays
            // byte-identical until a request is sent, which is what makes the edit cancellable.
            JsonObject draft = snapshot(menu, id).deepCopy();
            draft.addProperty("time", 3_200);
            draft.addProperty("chance", 0.25F);
            require(Files.readString(file).equals(before), "local time and chance changes are cancellable");
            save(player, edit(id, draft), true);
            source = read(file);
            requirement = requirement(source);
            require(source.get("authorNote").getAsString().equals("recipe note")
                            && requirement.get("authorNote").getAsString().equals("fuel note")
                            && requirement.get("amount").getAsInt() == 64
                            && requirement.get("item").getAsString().equals("ANY:FUEL")
                            && requirement.get("time").getAsInt() == 3_200
                            && requirement.get("chance").getAsFloat() == 0.25F
                            && requirement.get("triggerTime").getAsInt() == 12
                            && requirement.get("triggerRepeatable").getAsBoolean()
                            && source.get("registryName").getAsString().equals(id),
                    "source metadata, ignored amount, selector spelling, triggers and recipe ID preserved");
            // Encoding and decoding the loaded recipe through RecipeSnapshotCodec checks the
            // values a synced copy would hold, not only the file.
            RequirementFuel synced = (RequirementFuel) RecipeSnapshotCodec.decode(
                    RecipeSnapshotCodec.encode(MachineReloadListener.getRecipeLoader().getRecipe(id), Map.of())
            ).requirements().get(0);
            require(synced.getTime() == 3_200 && synced.getChance() == 0.25F && synced.getTriggerTime() == 12
                            && synced.isTriggerRepeatable(),
                    "fuel snapshots retain edited values and source trigger settings");

            // Triggers are removed so the following runtime checks see plain fuel behaviour.
            requirement.remove("triggerTime");
            requirement.remove("triggerRepeatable");
            Files.writeString(file, source.toString());
            reload(menu);
            // Each budget picks one checkRuntime branch: 100 tests overburn, 21,600 tests
            // container shortfall, and 1,600 is saved with chance 0 so the mixed-fuel branch runs
            // with no charge.
            for (int time : List.of(100, 21_600, 1_600)) {
                save(player, edit(id, FuelEditor.create(time, time == 1_600 ? 0F : 1F)), true);
                checkRuntime(level, origin, id, time, time == 1_600);
            }

            // The file after the last valid save is the baseline; every rejected request from here
            // on must leave it byte-identical.
            before = Files.readString(file);
            JsonObject valid = snapshot(menu, id).deepCopy();
            for (String key : List.of("time", "chance")) {
                // The time cases cover zero, negative, fractional, just above two billion, beyond
                // int range, a quoted number and null; the chance cases cover out-of-range,
                // overflowing, non-finite strings, a quoted number and null. All are expected to
                // fail.
                List<String> invalid = key.equals("time")
                        ? List.of("0", "-1", "1.5", "2000000001", "2147483648", "\"1600\"", "null")
                        : List.of("-1", "1.1", "1e100", "\"NaN\"", "\"Infinity\"", "\"0.5\"", "null");
                for (String value : invalid) {
                    JsonObject bad = valid.deepCopy();
                    // Parsing the literal turns "\"1600\"" into a JSON string and "null" into
                    // JsonNull, so type checks run, not just range checks.
                    bad.add(key, com.google.gson.JsonParser.parseString(value));
                    save(player, edit(id, bad), false);
                }
            }
            // A missing time and an output io-type must both be refused.
            JsonObject invalid = valid.deepCopy();
            invalid.remove("time");
            save(player, edit(id, invalid), false);
            invalid = valid.deepCopy();
            invalid.addProperty("io-type", "output");
            save(player, edit(id, invalid), false);
            // A plain item, a tag, an unknown any: selector and an unknown item id are all
            // selectors the fuel editor must refuse.
            for (String kind : List.of("minecraft:coal", "tag:minecraft:planks", "any:missing", "missing:item")) {
                invalid = valid.deepCopy();
                invalid.addProperty("item", kind);
                save(player, edit(id, invalid), false);
            }
            // Each of these advanced fields would be lost by the fuel editor, so a body carrying
            // one must be rejected.
            for (String advanced : List.of("nbt", "nbt-display", "consumeDurability")) {
                invalid = valid.deepCopy();
                invalid.add(advanced, advanced.equals("consumeDurability") ? new JsonPrimitive(0) : new JsonObject());
                save(player, edit(id, invalid), false);
            }
            // An empty object, an array and truncated JSON test body parsing at index 0.
            for (String malformed : List.of("{}", "[]", "{")) {
                save(player, new PktMachineEditorFuel(id, 0, malformed, "", 20, ""), false);
            }
            // The body is the valid one, so only the requirement index can cause these rejections.
            for (int bad : List.of(-2, 511, 512)) {
                save(player, new PktMachineEditorFuel(id, bad, valid.toString(), "", 20, ""), false);
            }
            // Generic edit, durability and ingredient-group packets aimed at the fuel requirement
            // at index 0 must all be refused, so other editor routes cannot rewrite it.
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 1, 1F, "minecraft:coal"), false);
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(id, 0, 1, 1F, ""), false);
            save(player, new PktMachineEditorDurability(
                    id, 0, DurabilityEditor.create("minecraft:iron_pickaxe", 1, 10, 1F).toString(), "", 20, ""), false);
            JsonObject groups = IngredientGroupEditor.empty();
            groups.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:coal"));
            save(player, new PktMachineEditorIngredientGroup(id, 0, groups.toString(), "", 20, ""), false);
            require(Files.readString(file).equals(before), "invalid data and alternative editor routes never change fuel source");
            // A first save with an empty body under a new id must fail before any file is written.
            save(player, new PktMachineEditorFuel(id + "_invalid", -1, "{}", machine, 20, ""), false);
            require(!Files.exists(invalidFile), "invalid first request creates no file");

            // Each case rewrites the file so its first requirement has an advanced field or is not
            // fuel at all, then sends a valid fuel edit; rejection proves the server inspects the
            // file rather than trusting the client snapshot.
            for (String flatteningDataLoss : List.of("nbt", "nbt-display", "consumeDurability", "ordinary", "durability", "group")) {
                // Re-parsing the baseline each time keeps one case's change from leaking into the
                // next.
                JsonObject advanced = com.google.gson.JsonParser.parseString(before).getAsJsonObject();
                JsonArray requirements = advanced.getAsJsonArray("requirements");
                JsonObject first = requirement(advanced);
                switch (flatteningDataLoss) {
                    // For the three replacing cases, first still points at the removed object, so
                    // only the field-adding cases change first itself; requirement(advanced)
                    // always reads the new element 0.
                    case "ordinary" -> requirements.set(0, BasicRequirementType.ITEM.create("minecraft:coal", false, 1, 1F));
                    case "durability" -> requirements.set(0, DurabilityEditor.create("minecraft:iron_pickaxe", 1, 10, 1F));
                    case "group" -> requirements.set(0, groups);
                    case "consumeDurability" -> first.addProperty(flatteningDataLoss, 0);
                    default -> first.add(flatteningDataLoss, new JsonObject());
                }
                require(!FuelEditor.canEdit(requirement(advanced)),
                        "advanced/nonfuel source cannot be flattened: " + flatteningDataLoss);
                Files.writeString(file, advanced.toString());
                reload(menu);
                save(player, edit(id, valid), false);
                // Gson compares JsonObjects structurally, so equality means the server wrote
                // nothing over the advanced source.
                require(read(file).equals(advanced),
                        "server checks actual source, not just the client snapshot: " + flatteningDataLoss);
            }
            // The baseline is restored and reloaded so the permission and window checks start from
            // known content.
            Files.writeString(file, before);
            reload(menu);

            class DeniedFuelPlayer extends FakePlayer {
                DeniedFuelPlayer(ServerLevel level, GameProfile name) {
                    super(level, name);
                }

                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            DeniedFuelPlayer denied = new DeniedFuelPlayer(level, new GameProfile(UUID.randomUUID(), "FuelDenied"));
            // The denied player gets its own menu with the current snapshot, so its window id and
            // revision are valid and only the permission answer differs.
            denied.f_36096_ = new MenuMachineEditor(22, denied.m_150109_(), menu.snapshot());
            save(denied, edit(id, valid), false);
            require(Files.readString(file).equals(before), "permissions checked before file mutation");

            // Right window id but a made-up revision string: the document is treated as stale.
            PktMachineEditorRequest stale = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), "stale", edit(id, valid));
            require(!PktMachineEditorRequest.process(player, stale).result().success(), "stale fuel document rejected");
            // Right revision but a window id one past the open menu, as if the window were closed
            // or different.
            stale = new PktMachineEditorRequest(menu.f_38840_ + 1, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), edit(id, valid));
            require(!PktMachineEditorRequest.process(player, stale).result().success()
                            && Files.readString(file).equals(before),
                    "closed/wrong fuel window rejected");
            Modularmachinery.LOG.info("[MMCE][fuel-editor-regression] PASS: authenticated wire/first save/source/reload/snapshots, mixed fuels/batch/overburn/container/zero chance/shortfall/shared inventory, metadata/triggers/cancel, malformed/advanced/type/permission/stale revision/window rejection");
        } finally {
            // Restores the menu and removes both test files, then reloads so the loader drops the
            // test recipe; this runs even after a failed check.
            player.f_36096_ = oldMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(invalidFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * noCharge is true only for the chance-0 save; the branch taken depends on time, so only the
     * budgets 100, 1,600 and 21,600 from run are covered.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, String id, int time, boolean noCharge) {
        RequirementFuel requirement = (RequirementFuel) MachineReloadListener.getRecipeLoader()
                .getRecipe(id)
                .requirements()
                .get(0);
        // getChance() returns a float compared against the int 0 or 1, so the saved chance must
        // decode exactly.
        require(requirement.getTime() == time && requirement.getChance() == (noCharge ? 0 : 1),
                "saved budget and probability actually decoded");
        // The offset (1, 0, 0) facing north matches the single part added to the fixture pattern
        // below, so the context sees the bus there.
        BlockPos pos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        // The previous block state and its block entity data are restored in finally so the
        // fixture leaves the world unchanged.
        BlockState old = level.m_8055_(pos);
        CompoundTag oldData = BlockDataSnapshot.take(level, pos);
        try {
            // The default state of the item input bus replaces whatever was there; its block
            // entity is then cast to TileItemBus.
            level.m_7731_(pos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(pos)).getInventory();
            // Every slot is reset to ItemStack.f_41583_ so earlier stacks cannot feed later
            // checks.
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
            // A one-part pattern and a throwaway machine give a MachineContext rooted at origin
            // without registering any machine.
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine test = new DynamicMachine("fuel_editor_fixture", "Fuel editor", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, test, new MachineVariables(), pattern);
            // With an empty bus nothing can start, even when chance is 0, because the burn budget
            // must still be present.
            require(!requirement.canStart(context), "even zero-chance fuel requires an available burn budget at start");
            // An item the requirement does not treat as fuel must not let the recipe start.
            inventory.setStackInSlot(0, new ItemStack(Items.f_41905_));
            require(!requirement.canStart(context), "nonfuel cannot start recipe");
            // For the 21,600 budget, f_42448_ alone is expected to fall short: start fails,
            // consumption fails and the stack is left whole; adding f_42413_ covers the rest, and
            // paying turns slot 0 into f_42446_ while emptying slot 1.
            if (time == 21_600) {
                inventory.setStackInSlot(0, new ItemStack(Items.f_42448_));
                require(!requirement.canStart(context)
                                && !MachineTicker.consumeInputs(List.of(requirement), context, 1)
                                && inventory.getStackInSlot(0).m_150930_(Items.f_42448_),
                        "shortfall retains container fuel intact");
                inventory.setStackInSlot(1, new ItemStack(Items.f_42413_));
                require(requirement.canStart(context)
                                && MachineTicker.consumeInputs(List.of(requirement), context, 1)
                                && inventory.getStackInSlot(0).m_150930_(Items.f_42446_)
                                && inventory.getStackInSlot(1).m_41619_(),
                        "mixed container fuel leaves empty bucket");
            } else if (time == 100) {
                inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
                require(MachineTicker.consumeInputs(List.of(requirement), context, 1)
                                && inventory.getStackInSlot(0).m_41619_()
                                && !requirement.canStart(context),
                        "overburn discards unused burn time rather than storing credit");
            } else {
                inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
                inventory.setStackInSlot(1, new ItemStack(Items.f_42414_));
                require(requirement.canStart(context)
                                && requirement.getMaxParallelism(context, 8, List.of(requirement)) == 2
                                && inventory.getStackInSlot(0).m_41613_() == 1
                                && inventory.getStackInSlot(1).m_41613_() == 1,
                        "simulation sums mixed fuel budgets without mutation");
                // A batch of 2 consumes both items when charging, and leaves both when chance is
                // 0.
                require(MachineTicker.consumeInputs(List.of(requirement), context, 2)
                                && (noCharge
                                ? inventory.getStackInSlot(0).m_41613_() == 1 && inventory.getStackInSlot(1).m_41613_() == 1
                                : inventory.getStackInSlot(0).m_41619_() && inventory.getStackInSlot(1).m_41619_()),
                        "saved chance and batch affect actual fuel payment");
                // With a single item left, capacity drops to 1 even at chance 0, since the chance
                // does not remove the need for a budget.
                inventory.setStackInSlot(0, new ItemStack(Items.f_42413_));
                inventory.setStackInSlot(1, ItemStack.f_41583_);
                require(requirement.getMaxParallelism(context, 8, List.of(requirement)) == 1, "zero chance never increases start capacity");
                if (!noCharge) {
                    // A batch of 2 with fuel for one must fail without taking the single item.
                    require(!MachineTicker.consumeInputs(List.of(requirement), context, 2)
                                    && inventory.getStackInSlot(0).m_41613_() == 1,
                            "batch shortfall does not partially consume fuel");
                    // An explicit coal input competes with the fuel requirement for the same stack
                    // in slot 0; parallelism 0 and a failed payment show it cannot be counted for
                    // both.
                    RequirementItem duplicate = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
                    require(requirement.getMaxParallelism(context, 8, List.of(requirement, duplicate)) == 0
                                    && !MachineTicker.consumeInputs(List.of(requirement, duplicate), context, 1)
                                    && inventory.getStackInSlot(0).m_41613_() == 1,
                            "fuel and an explicit input cannot spend the same coal twice");
                }
            }
        } finally {
            // Puts the previous block state and its saved block entity data back, whatever
            // happened above.
            BlockDataSnapshot.restore(level, pos, old, oldData);
        }
    }

    /**
     * Returns the first requirement; a recipe without a requirements array or with an empty one
     * throws.
     */
    private static JsonObject requirement(JsonObject recipe) {
        return recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
    }

    private static JsonObject read(Path file) throws Exception {
        return com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Edits always target index 0 with fixed machine, time and name values, so only the
     * requirement body changes between requests.
     */
    private static PktMachineEditorFuel edit(String id, JsonObject requirement) {
        return new PktMachineEditorFuel(id, 0, requirement.toString(), "", 20, "");
    }

    /**
     * The snapshot must be refreshed after reloading, since save() sends the menu snapshot's
     * revision and an outdated one would be rejected as stale.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes for one whose name equals id and returns its first
     * requirement; throws AssertionError if absent.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        for (JsonElement element : com.google.gson.JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipeElement : element.getAsJsonObject().getAsJsonArray("recipes")) {
                JsonObject recipe = recipeElement.getAsJsonObject();
                if (id.equals(recipe.get("name").getAsString())) return requirement(recipe);
            }
        }
        throw new AssertionError("Fuel not found in editor snapshot");
    }

    /**
     * Encoding into a Netty buffer and decoding before process covers the wire format as well as
     * the handler; the buffer is released even when a check throws.
     */
    private static void save(FakePlayer player, Object mutation, boolean success) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply result = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(result.result().success() == success, "save result: " + result.result().message());
            if (success) {
                // On success the reply must carry a snapshot and the menu must already equal a
                // fresh server snapshot, showing reload and sync happen before the
                // acknowledgement.
                require(result.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "reload and authoritative sync precede acknowledgement");
            }
        } finally {
            buffer.release();
        }
    }

    /**
     * Prefixing the message makes these failures easy to tell apart from other assertion errors in
     * the log.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Fuel editor: " + message);
    }
}
