/*
 * Runs an end-to-end server-side regression of the smart interface condition editor against real
 * files, loaders, packets and tiles, and throws AssertionError on the first failed expectation.
 * run writes two throwaway machine definitions, then drives a chain of saves through save, which
 * encodes each mutation into a PktMachineEditorRequest, sends it over a byte buffer and processes
 * it as a fake player with a MenuMachineEditor open. Every save carries the revision of that
 * menu's current snapshot, so reload must refresh the snapshot after any direct file write, or
 * later saves are judged stale. Accepted saves are checked against the JSON on disk and the
 * reloaded recipe loader. Rejected saves must leave the files byte-identical. checkRuntime then
 * publishes numbers into placed smart interface tiles to test the decoded condition. The finally
 * blocks restore the menu, world blocks and files so that the run leaves no trace behind.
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
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorFuel;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorSmartInterface;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;

public final class SmartInterfaceEditorRegressionChecks {
    private SmartInterfaceEditorRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The random suffix without dashes gives every run its own file names, so leftovers from
        // other runs cannot collide with it, and the finally block knows exactly which files to
        // delete.
        String base = "smart_editor_" + UUID.randomUUID().toString().replace("-", "");
        String firstMachine = base + "_machine";
        String secondMachine = base + "_other";
        Path recipeDir = ModDataHolder.INSTANCE.getRecipeDirectory().toPath();
        Path mainRecipe = recipeDir.resolve(base + ".json");
        Path customGroup = recipeDir.resolve(base + "_shared.json");
        Path firstDefinition = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(firstMachine + ".json");
        Path secondDefinition = firstDefinition.resolveSibling(secondMachine + ".json");
        Path invalidRecipe = recipeDir.resolve(base + "_invalid.json");

        // This local subclass overrides the permission check so that the actor passes every gate
        // except the ones under test.
        class PermittedFakePlayer extends net.minecraftforge.common.util.FakePlayer {
            PermittedFakePlayer(ServerLevel level, GameProfile profile) { super(level, profile); }
            /** Passes every permission level check. */
            @Override public boolean m_20310_(int level) { return true; }
        }

        PermittedFakePlayer actor = new PermittedFakePlayer(level, new GameProfile(UUID.randomUUID(), "SmartEditor"));
        // The actor's existing f_36096_ value is kept so the finally block can put it back after
        // the editor menu has been swapped in.
        AbstractContainerMenu previousMenu = actor.f_36096_;
        try {
            // The first machine declares two smart interface parts at x=1 and x=2, tagged red and
            // blue, and declares the types mode and voltage in that order.
            JsonObject firstJson = JsonParser.parseString("""
                    {"parts":[{"x":1,"elements":"modularmachinery:blocksmartinterface","selector-tag":"red"},
                              {"x":2,"elements":"modularmachinery:blocksmartinterface","selector-tag":"blue"}],
                     "smart-interface-types":[{"type":"mode","default-value":0},{"type":"voltage","default-value":1}]}
                    """).getAsJsonObject();
            Files.writeString(firstDefinition, firstJson.toString());
            JsonObject secondJson = firstJson.deepCopy();
            // Removing index 1 leaves the second machine declaring only mode, which is what the
            // owner-change and shared-group checks rely on.
            secondJson.getAsJsonArray("smart-interface-types").remove(1);
            Files.writeString(secondDefinition, secondJson.toString());
            // Definitions must be loaded before the snapshot is taken, or the editor would not
            // know either machine.
            MachineReloadListener.reloadNow();

            // Window id 24 is the value save sends, and the stale-window check below contrasts it
            // with 25.
            MenuMachineEditor server = new MenuMachineEditor(24, actor.m_150109_(),
                    PktMachineEditorRequest.snapshot());
            actor.f_36096_ = server;

            JsonObject firstEdit = SmartInterfaceEditor.create("mode", -2.5F, 3.25F);
            // Index -1 on a recipe name that does not exist yet creates the file, owned by
            // firstMachine with a duration of 80.
            save(actor, new PktMachineEditorSmartInterface(base, -1, firstEdit.toString(),
                    firstMachine, 80, "数值条件测试"), true);
            require(read(mainRecipe).get("recipeTime").getAsInt() == 80
                            && req(read(mainRecipe)).equals(firstEdit),
                    "first condition saves new recipe and duration");
            JsonObject reloadedRecipe = snapshot(server, base);
            require(reloadedRecipe.getAsJsonArray("smartInterfaceTypes").toString()
                            .equals("[\"mode\",\"voltage\"]"), "declared types reach authoritative snapshot");

            // The second append passes an empty machine because the recipe already exists, and the
            // check that follows expects two requirements afterwards.
            JsonObject secondEdit = SmartInterfaceEditor.create("voltage", 1.0F, 1.0F);
            save(actor, new PktMachineEditorSmartInterface(base, -1, secondEdit.toString(),
                    "", 20, ""), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(base).requirements().size() == 2,
                    "append preserves the existing condition");
            // This action takes the recipe from two requirements to one, and the check asserts
            // only that count.
            save(actor, new ModularmachineryNetwork.PktMachineEditorAction((byte) 3, "", base, 1, "", false), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(base).requirements().size() == 1,
                    "numeric condition uses existing delete flow");

            // Extra metadata, a selector tag and triggers are written straight to the file and
            // reloaded, so the later replacement has to preserve fields the editor itself never
            // sets.
            JsonObject sourceJson = read(mainRecipe);
            sourceJson.addProperty("authorNote", "recipe");
            req(sourceJson).addProperty("authorNote", "condition");
            req(sourceJson).addProperty("selector-tag", "red");
            req(sourceJson).addProperty("triggerTime", 7);
            req(sourceJson).addProperty("triggerRepeatable", true);
            Files.writeString(mainRecipe, sourceJson.toString());
            reload(server);

            String beforeCancel = Files.readString(mainRecipe);
            // merge only computes the resulting object. The file must stay unchanged, which models
            // the user cancelling before the save.
            JsonObject cancelled = SmartInterfaceEditor.merge(req(sourceJson),
                    SmartInterfaceEditor.create("voltage", -4.0F, 10.0F), List.of("mode", "voltage"));
            require(cancelled.get("interface").getAsString().equals("voltage")
                    && Files.readString(mainRecipe).equals(beforeCancel), "cancel leaves source intact");

            JsonObject changedEdit = SmartInterfaceEditor.create("voltage", -4.0F, 10.0F);
            save(actor, edit(base, changedEdit), true);
            // The expected file is the source with requirement 0 swapped for the merged object, so
            // a real save has to produce exactly what merge produces, with nothing else changed.
            sourceJson.getAsJsonArray("requirements").set(0, cancelled);
            require(read(mainRecipe).equals(sourceJson),
                    "only interface/min/max change; selector, triggers and author metadata survive");
            // The range is put back to -2.5..3.25 because the runtime checks below depend on those
            // bounds.
            save(actor, edit(base, firstEdit), true);

            MachineRecipe runtimeRecipe = MachineReloadListener.getRecipeLoader().getRecipe(base);
            // The recipe is run through encode and then decode with an empty map, so the fields
            // are read from what survives the wire encoding.
            RequirementInterfaceNumInput runtimeCondition = (RequirementInterfaceNumInput)
                    RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(runtimeRecipe, Map.of()))
                            .requirements().get(0);
            require(runtimeCondition.getInterfaceType().equals("mode") && runtimeCondition.getMinValue() == -2.5F
                            && runtimeCondition.getMaxValue() == 3.25F
                            && runtimeCondition.getSelectorTag().equals("red")
                            && runtimeCondition.getTriggerTime() == 7
                            && runtimeCondition.isTriggerRepeatable(),
                    "runtime wire retains range, routing and triggers");
            checkRuntime(level, origin, firstMachine, runtimeCondition);

            // With "max" deleted from the file, a save of min=max=1.5 must keep the key omitted,
            // and the loader must still read max as 1.5, an exact match.
            JsonObject omittedMax = read(mainRecipe);
            req(omittedMax).remove("max");
            Files.writeString(mainRecipe, omittedMax.toString());
            reload(server);
            JsonObject exact = SmartInterfaceEditor.create("mode", 1.5F, 1.5F);
            save(actor, edit(base, exact), true);
            require(!req(read(mainRecipe)).has("max")
                    && ((RequirementInterfaceNumInput) MachineReloadListener.getRecipeLoader()
                    .getRecipe(base).requirements().get(0)).getMaxValue() == 1.5F,
                    "omitted max remains exact match");
            save(actor, edit(base, firstEdit), true);

            // Every rejected save from here up to the check against baseline must leave the file
            // byte-for-byte equal to this text.
            String baseline = Files.readString(mainRecipe);
            // Each bad value is tried for both min and max: null, a numeric string, the strings
            // NaN and Infinity, 1e100 (beyond float range) and an array.
            for (String field : List.of("min", "max")) for (String value : List.of("null", "\"1\"", "\"NaN\"",
                    "\"Infinity\"", "1e100", "[]")) {
                JsonObject invalid = firstEdit.deepCopy();
                invalid.add(field, JsonParser.parseString(value));
                save(actor, edit(base, invalid), false);
            }
            // These names fail by case, by padding, by being unknown or by being empty, so the
            // interface must match a declared type exactly.
            for (String type : List.of("", "Mode", "missing", " mode", "mode\n")) {
                JsonObject invalid = firstEdit.deepCopy();
                invalid.addProperty("interface", type);
                save(actor, edit(base, invalid), false);
            }
            for (String removed : List.of("min", "interface", "io-type", "type")) {
                JsonObject invalid = firstEdit.deepCopy();
                invalid.remove(removed);
                save(actor, edit(base, invalid), false);
            }
            // A min of 4 above the max of 3.25 gives an inverted range.
            JsonObject extra = firstEdit.deepCopy();
            extra.addProperty("min", 4);
            save(actor, edit(base, extra), false);
            JsonObject output = firstEdit.deepCopy();
            output.addProperty("io-type", "output");
            save(actor, edit(base, output), false);
            // The recipe holds a single requirement at index 0, so 1 and 512 are out of range and
            // -2 is not the append marker -1.
            for (int invalidIndex : List.of(-2, 1, 512)) {
                save(actor, new PktMachineEditorSmartInterface(base, invalidIndex,
                        firstEdit.toString(), "", 20, ""), false);
            }
            for (String malformed : List.of("{}", "[]", "{")) {
                save(actor, new PktMachineEditorSmartInterface(base, 0, malformed, "", 20, ""), false);
            }
            // The fuel and generic edit packets target the same index 0, and a smart interface
            // condition must refuse them as the wrong requirement type.
            save(actor, new PktMachineEditorFuel(base, 0,
                    FuelEditor.create(1600, 1.0F).toString(), "", 20, ""), false);
            save(actor, new ModularmachineryNetwork.PktMachineEditorEdit(base, 0, 1, 1.0F, ""), false);
            require(Files.readString(mainRecipe).equals(baseline), "malformed, undeclared, inverted, output, wrong-index and wrong-type writes rejected");

            // A failed first save must not leave a half-written file, whether the owner machine is
            // missing or the type is undeclared for secondMachine.
            save(actor, new PktMachineEditorSmartInterface(base + "_invalid", -1,
                    firstEdit.toString(), secondMachine + "_missing", 20, ""), false);
            require(!Files.exists(invalidRecipe), "invalid first save leaves no file");
            save(actor, new PktMachineEditorSmartInterface(base + "_invalid", -1,
                    SmartInterfaceEditor.create("voltage", 0.0F, 1.0F).toString(), secondMachine, 20, ""), false);
            require(!Files.exists(invalidRecipe), "undeclared type creates no new recipe");

            // The file changes on disk without a reload, so the menu's revision is out of date,
            // and both a replacement and an append must be refused.
            sourceJson = read(mainRecipe);
            sourceJson.addProperty("authorNote", "external edit");
            Files.writeString(mainRecipe, sourceJson.toString());
            save(actor, edit(base, firstEdit), false);
            save(actor, new PktMachineEditorSmartInterface(base, -1,
                    firstEdit.toString(), "", 20, ""), false);
            require(read(mainRecipe).equals(sourceJson), "external source changes protected for replacement and append");
            reload(server);

            // The file is re-owned to secondMachine without a reload. voltage is declared by the
            // first machine but not by the second, so the refusal shows validation uses the owner
            // on disk.
            JsonObject ownerChange = sourceJson.deepCopy();
            ownerChange.addProperty("machine", secondMachine);
            Files.writeString(mainRecipe, ownerChange.toString());
            save(actor, edit(base, SmartInterfaceEditor.create("voltage", 0.0F, 1.0F)), false);
            require(read(mainRecipe).equals(ownerChange),
                    "unreloaded owner change cannot bypass common-type validation");
            Files.writeString(mainRecipe, sourceJson.toString());
            reload(server);

            // A custom group listing both machines loads as the variants _shared_sub_0 and
            // _shared_sub_1, and its allowed types are only those both machines declare, here just
            // mode.
            JsonObject sharedJson = read(mainRecipe);
            JsonArray machines = new JsonArray();
            machines.add(firstMachine);
            machines.add(secondMachine);
            sharedJson.add("machine", machines);
            sharedJson.addProperty("registryName", base + "_shared");
            Files.writeString(customGroup, sharedJson.toString());
            reload(server);
            String sharedName = base + "_shared_sub_0";
            require(snapshot(server, sharedName).getAsJsonArray("smartInterfaceTypes")
                            .toString().equals("[\"mode\"]"), "shared types use intersection");
            save(actor, edit(sharedName, SmartInterfaceEditor.create("voltage", 0.0F, 1.0F)), false);
            // An edit through sub_0 must be visible in sub_1 after the reload, because both come
            // from the same source file.
            save(actor, edit(sharedName, SmartInterfaceEditor.create("mode", -10.0F, 10.0F)), true);
            RequirementInterfaceNumInput second = (RequirementInterfaceNumInput)
                    MachineReloadListener.getRecipeLoader().getRecipe(base + "_shared_sub_1")
                            .requirements().get(0);
            require(second.getMinValue() == -10.0F, "all shared variants reload edited range");

            String beforeFailures = Files.readString(mainRecipe);
            class DeniedFakePlayer extends net.minecraftforge.common.util.FakePlayer {
                DeniedFakePlayer(ServerLevel level, GameProfile profile) { super(level, profile); }
                /** Fails every permission level check. */
                @Override public boolean m_20310_(int level) { return false; }
            }
            DeniedFakePlayer denied = new DeniedFakePlayer(level, new GameProfile(UUID.randomUUID(), "SmartDenied"));
            // The denied player gets its own menu built from the same snapshot, so only the
            // permission check can make this save fail.
            denied.f_36096_ = new MenuMachineEditor(24, denied.m_150109_(), server.snapshot());
            save(denied, edit(base, firstEdit), false);
            // The false case sends the correct window 24 with the bad revision "stale". The true
            // case sends a valid revision with window 25. process is called directly, and both
            // calls must fail.
            for (boolean staleMachine : List.of(false, true)) {
                PktMachineEditorRequest stale = new PktMachineEditorRequest(staleMachine ? 25 : 24,
                        UUID.randomUUID(), staleMachine ? EditorSaveState.revision(server.snapshot())
                        : "stale", edit(base, firstEdit));
                require(!PktMachineEditorRequest.process(actor, stale).result().success(),
                        "stale document/window rejected");
            }
            // This picks any loaded recipe whose source is not editable. orElseThrow fails the run
            // if the loader has none.
            String generated = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                    .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name))
                    .findFirst().orElseThrow();
            save(actor, edit(generated, firstEdit), false);
            require(Files.readString(mainRecipe).equals(beforeFailures), "permission/revision/window/generated-source rejection leaves file intact");

            Modularmachinery.LOG.info("[MMCE][smart-interface-editor-regression] PASS: real wire/first save/reload/snapshots, inclusive float boundaries/exact match/selector/batch, metadata/triggers/cancel, shared-type intersection, invalid/output/type/stale-source/permission/window/read-only rejection");
        } finally {
            // The files are deleted and reloaded in the finally block, so the throwaway machines
            // and recipes are removed even after a failed check.
            actor.f_36096_ = previousMenu;
            for (Path generated : List.of(mainRecipe, customGroup, firstDefinition, secondDefinition,
                    invalidRecipe)) Files.deleteIfExists(generated);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * The probes at (1,0,0) and (2,0,0) facing NORTH line up with the red and blue parts of the
     * first definition. Their prior block states and data are captured so the finally block can
     * restore the world.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, String machine,
                                     RequirementInterfaceNumInput condition) {
        DynamicMachine definition = MachineReloadListener.getLoader().findByName(machine);
        BlockPos redPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        BlockPos bluePos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 2, 0, 0);
        BlockState redOld = level.m_8055_(redPos);
        BlockState blueOld = level.m_8055_(bluePos);
        CompoundTag redData = BlockDataSnapshot.take(level, redPos);
        CompoundTag blueData = BlockDataSnapshot.take(level, bluePos);
        try {
            level.m_7731_(redPos, RegistryBlocks.smartInterface.get().m_49966_(), 3);
            level.m_7731_(bluePos, RegistryBlocks.smartInterface.get().m_49966_(), 3);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, definition,
                    new MachineVariables(), definition.getPattern());

            // A value of 0 is inside the range but is published on the blue part, while the
            // condition routes to red.
            publish(level, bluePos, "mode", 0.0F);
            require(!condition.canStart(context), "matching number in wrong selector group cannot start");
            publish(level, redPos, "other", 0.0F);
            require(!condition.canStart(context), "different published type cannot start");

            // Both endpoints and a midpoint must pass canStart, a consume at batch 64, and a copy
            // scaled by 64 with the multiply modifier.
            for (float accepted : new float[]{-2.5F, 0.0F, 3.25F}) {
                publish(level, redPos, "mode", accepted);
                require(condition.canStart(context) && MachineTicker.consumeInputs(List.of(condition), context, 64)
                                && condition.scaled(64.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false).canStart(context),
                        "inclusive bounds survive batch 64 and modifiers: " + accepted);
            }
            // nextDown and nextUp give the floats one step outside -2.5 and 3.25, which tests that
            // the bounds admit nothing beyond them.
            for (float rejected : new float[]{Math.nextDown(-2.5F), Math.nextUp(3.25F)}) {
                publish(level, redPos, "mode", rejected);
                require(!condition.canStart(context), "adjacent out-of-range float rejected");
            }
        } finally {
            level.m_7731_(redPos, redOld, 3);
            level.m_7731_(bluePos, blueOld, 3);
            BlockDataSnapshot.load(level, redPos, redData);
            BlockDataSnapshot.load(level, bluePos, blueData);
        }
    }

    /**
     * Builds a state tag whose boundData list holds a single key/number entry and loads it into
     * the smart interface tile at pos. The block there must already be a TileSmartInterface, or
     * the cast fails.
     */
    private static void publish(ServerLevel level, BlockPos pos, String type, float value) {
        CompoundTag state = new CompoundTag();
        CompoundTag entry = new CompoundTag();
        ListTag values = new ListTag();
        entry.m_128359_("key", type);
        entry.m_128347_("number", value);
        values.add(entry);
        state.m_128365_("boundData", values);
        ((TileSmartInterface) level.m_7702_(pos)).m_142466_(state);
    }

    /**
     * Returns the first requirement object of a recipe, and throws if the array is missing or
     * empty.
     */
    private static JsonObject req(JsonObject recipe) { return recipe.getAsJsonArray("requirements").get(0).getAsJsonObject(); }
    private static JsonObject read(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
    /**
     * Builds a replacement of requirement 0 with an empty machine, since the recipe already
     * exists.
     */
    private static PktMachineEditorSmartInterface edit(String recipe, JsonObject json) {
        return new PktMachineEditorSmartInterface(recipe, 0, json.toString(), "", 20, "");
    }

    /**
     * Reloading alone is not enough: the menu snapshot also has to be refreshed, or the revision
     * in the next save would not match the reloaded state.
     */
    private static void reload(MenuMachineEditor server) {
        MachineReloadListener.reloadNow();
        server.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes in the menu snapshot by name, and fails the run if none
     * matches.
     */
    private static JsonObject snapshot(MenuMachineEditor server, String recipeName) {
        JsonElement tree = JsonParser.parseString(server.snapshot());
        for (JsonElement machine : tree.getAsJsonObject().getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                if (recipeName.equals(recipe.getAsJsonObject().get("name").getAsString())) {
                    return recipe.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("Missing smart recipe snapshot");
    }

    /**
     * The request carries the menu's window id, a fresh UUID and the revision of the menu's
     * snapshot. It is encoded and decoded through a real buffer, so the packet codec is exercised
     * before process runs. On success the reply must include a snapshot, and the menu must already
     * hold the freshly reloaded one.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(menu.f_38840_,
                UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, wire);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player,
                    PktMachineEditorRequest.decode(wire));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            if (expected) {
                require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "authoritative reload precedes acknowledgement");
            }
        } finally {
            // The buffer is released even when the codec or a require throws.
            wire.release();
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Smart editor: " + message);
    }
}
