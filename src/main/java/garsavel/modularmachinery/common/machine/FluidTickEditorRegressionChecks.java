/*
 * Runs a server-side regression check of the continuous fluid requirement editor. It creates a
 * temporary recipe file and sends edit requests through the same encode, decode and process path a
 * client packet takes. After each request it checks the file on disk and the menu snapshot. A fake
 * player's open menu holds the snapshot whose revision every request carries, so any direct file
 * write must be followed by reload to keep later saves valid. It then places four hatches to test
 * per-tick paying, pausing and resuming, and finally restores the blocks, the player's menu, the
 * files and the recipe set.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorFluidTick;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;

/**
 * Static-only holder; any failed expectation surfaces as an AssertionError thrown from require.
 */
public final class FluidTickEditorRegressionChecks {

    private FluidTickEditorRegressionChecks() {
    }

    /**
     * Steps run in a fixed order because each builds on the file state left by the previous one:
     * creation, append, reselection, edits, runtime, rejections, stale sources, permissions,
     * deletion. The finally block undoes the world and file changes even when a check throws.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random hex suffix keeps the temporary recipe name from clashing with existing recipes
        // or earlier runs.
        String name = "fluid_tick_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path copy = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(name + ".json");
        // Path a rejected first save would create; it is checked for absence and deleted in
        // cleanup either way.
        Path rejected = copy.resolveSibling(name + "_invalid.json");
        // Takes the first loaded machine as the owner of the new recipe; iterator().next() throws
        // if no machine is loaded.
        String machine = MachineReloadListener.getLoader().all().iterator().next().getRegistryName();
        // m_20310_ returns true for every argument here. The DeniedFakePlayer below returns false,
        // and its save is expected to fail.
        class EditorFakePlayer extends FakePlayer {
            EditorFakePlayer(ServerLevel level, GameProfile profile) {
                super(level, profile);
            }

            @Override
            public boolean m_20310_(int level) {
                return true;
            }
        }
        // The previous f_36096_ value is kept so the finally block can put it back.
        EditorFakePlayer player = new EditorFakePlayer(level, new GameProfile(
                UUID.randomUUID(), "FluidTickEditor"));
        AbstractContainerMenu old = player.f_36096_;
        // Window id 25 is what save copies into each request and what the stale-window check
        // treats as the correct window. The menu starts from the current global snapshot.
        MenuMachineEditor menu = new MenuMachineEditor(25, player.m_150109_(),
                PktMachineEditorRequest.snapshot());
        player.f_36096_ = menu;
        try {
            // Creates the two rate requirements used throughout: input water at 100 and output
            // lava at 50, the boolean selecting the direction.
            JsonObject input = FluidTickEditor.create("minecraft:water", false, 100);
            JsonObject output = FluidTickEditor.create("minecraft:lava", true, 50);
            // Index -1 with a machine name creates the file with this first requirement and recipe
            // time 80.
            save(player, new PktMachineEditorFluidTick(name, -1, input.toString(),
                    machine, 80, "\u6301\u7eed\u6d41\u4f53\u6d4b\u8bd5"), true);
            // The serialized requirement must match the editor's output exactly, with no chance
            // key added.
            require(read(copy).get("recipeTime").getAsInt() == 80
                    && req(read(copy), 0).equals(input)
                    && !req(read(copy), 0).has("chance"),
                    "first save uses continuous type and rate without chance");

            // A second -1 append with an empty machine name adds the output as requirement 1 of
            // the existing file.
            save(player, new PktMachineEditorFluidTick(name, -1, output.toString(),
                    "", 20, ""), true);
            JsonObject snapshot = snapshot(menu, name);
            require(FluidTickEditor.canEdit(req(snapshot, 0))
                            && RequirementResourceSelection.canReplace(req(snapshot, 0))
                            && RequirementResourceSelection.canReplace(req(snapshot, 1))
                            && RequirementResourceSelection.key(req(snapshot, 0)).equals("fluid"),
                    "both snapshot directions support resource reselection");
            // Builds a richer source by adding recipe-level and per-requirement metadata to the
            // file. complex is reused below as the expected final file content.
            JsonObject complex = read(copy);
            complex.addProperty("authorNote", "recipe metadata");
            // Index 0 gets selector "red" and index 1 gets "blue"; checkRuntime places hatches
            // with matching tags.
            for (int index = 0; index < 2; index++) {
                JsonObject source = req(complex, index);
                source.addProperty("selector-tag", index == 0 ? "red" : "blue");
                source.addProperty("triggerTime", 7);
                source.addProperty("triggerRepeatable", true);
                source.addProperty("authorNote", "rate metadata");
                source.addProperty("parallelizeUnaffected", false);
                // chance 1 is written as the legacy value that later edits must keep, whereas the
                // malformed chance values below must be rejected.
                source.addProperty("chance", 1);
                source.addProperty("ignoreOutputCheck", false);
            }
            // This direct write bypasses the editor, so reload is needed for the menu snapshot and
            // revision to match the disk.
            Files.writeString(copy, complex.toString());
            reload(menu);
            // The reselection below only transforms snapshot JSON; this captured text proves that
            // no file write happens without a save.
            String beforeReselection = Files.readString(copy);
            JsonObject replaced = RequirementResourceSelection.replace(
                    req(snapshot(menu, name), 0), "minecraft:lava");
            // 150 replaces water's 100; this is the input rate the runtime checks divide against.
            replaced.addProperty("amount", 150);
            require(FluidTickEditor.isRate(replaced)
                            && Files.readString(copy).equals(beforeReselection),
                    "reselection/cancel retains type and leaves source untouched");
            // Edits index 0 to lava 150 and index 1 to water 75, each an in-place replacement by
            // index.
            save(player, edit(name, 0, replaced), true);
            save(player, edit(name, 1, FluidTickEditor.create(
                    "minecraft:water", true, 75)), true);
            // Applies the same four changes to the expected copy. Every other added key must
            // survive for the equality check to pass.
            req(complex, 0).addProperty("fluid", "minecraft:lava");
            req(complex, 0).addProperty("amount", 150);
            req(complex, 1).addProperty("fluid", "minecraft:water");
            req(complex, 1).addProperty("amount", 75);
            require(read(copy).equals(complex),
                    "rate/fluid edits preserve legacy chance=1, ID, direction, "
                            + "selectors, triggers and metadata");

            // Encodes the live recipe and decodes it again, as a client would receive it, to
            // confirm the rate fields and source settings pass through the codec.
            MachineRecipe runtimeRecipe = MachineReloadListener.getRecipeLoader().getRecipe(name);
            MachineRecipe clientRecipe = RecipeSnapshotCodec.decode(
                    RecipeSnapshotCodec.encode(runtimeRecipe, Map.of()));
            RequirementFluidPerTick clientRate =
                    (RequirementFluidPerTick) clientRecipe.requirements().get(0);
            require(clientRate.fluid().getAmount() == 150
                            && clientRate.fluid().getRawId().equals("minecraft:lava")
                            && clientRate.getSelectorTag().equals("red")
                            && clientRate.getTriggerTime() == 7
                            && clientRate.isTriggerRepeatable(),
                    "runtime snapshot retains updated rate, fluid and source settings");
            // Needs the recipe edited above: input lava 150 at index 0 and output water 75 at
            // index 1.
            checkRuntime(level, origin, name);

            // Baseline text that every rejected request in the following block must leave
            // byte-for-byte intact.
            String unchanged = Files.readString(copy);
            // Zero, negative, fractional, too-large, null, string and array amounts are each
            // parsed as raw JSON so their types reach the server unchanged.
            for (String amount : List.of("0", "-1", "1.5", "2000000001", "2147483648",
                    "null", "\"100\"", "[]")) {
                JsonObject malformed = input.deepCopy();
                malformed.add("amount", JsonParser.parseString(amount));
                save(player, edit(name, 0, malformed), false);
            }
            // Only chance exactly 1 is allowed on a rate requirement; these are fractional,
            // slightly above one, huge, string and null values.
            for (String chance : List.of("0", "0.5", "1.0000000001", "1e100", "\"1\"", "null")) {
                JsonObject malformed = input.deepCopy();
                malformed.add("chance", JsonParser.parseString(chance));
                save(player, edit(name, 0, malformed), false);
            }
            // Unknown, empty, tag-form and syntactically invalid fluid ids must all fail
            // validation.
            for (String fluid : List.of("missing:fluid", "minecraft:empty",
                    "tag:minecraft:water", "invalid id")) {
                JsonObject malformed = input.deepCopy();
                malformed.addProperty("fluid", fluid);
                save(player, edit(name, 0, malformed), false);
            }
            // Removing any one of the four core keys must cause a rejection.
            for (String field : List.of("type", "io-type", "fluid", "amount")) {
                JsonObject malformed = input.deepCopy();
                malformed.remove(field);
                save(player, edit(name, 0, malformed), false);
            }
            // NBT keys count as advanced data that this editor may not write.
            for (String advanced : List.of("nbt", "nbt-display")) {
                JsonObject malformed = input.deepCopy();
                malformed.add(advanced, new JsonObject());
                save(player, edit(name, 0, malformed), false);
            }
            // With two requirements present, -2 and 2 fall just outside the valid range and 512
            // far outside it; -1 means append, so it is left out.
            for (int index : List.of(-2, 2, 512)) {
                save(player, edit(name, index, input), false);
            }
            // Empty object, non-object JSON and truncated JSON, each sent as the raw requirement
            // text.
            for (String malformed : List.of("{}", "[]", "{")) {
                save(player, new PktMachineEditorFluidTick(
                        name, 0, malformed, "", 20, ""), false);
            }
            // Swapping directions in place must fail: output into the input slot and input into
            // the output slot.
            save(player, edit(name, 0, output), false);
            save(player, edit(name, 1, input), false);
            // A normal fluid requirement with chance may not replace a rate requirement through
            // this route.
            save(player, edit(name, 0, BasicRequirementType.FLUID.create(
                    "minecraft:water", false, 100, 1.0F)), false);
            // The generic edit packet is expected to be refused for this recipe.
            save(player, new ModularmachineryNetwork.PktMachineEditorEdit(
                    name, 0, 100, 1.0F, "minecraft:water"), false);
            require(Files.readString(copy).equals(unchanged),
                    "invalid numbers/resources/NBT/direction/type and old editor route "
                            + "cannot overwrite source");

            // A rejected creation request must leave no file behind under the _invalid name.
            save(player, new PktMachineEditorFluidTick(
                    name + "_invalid", -1, "{}", machine, 20, ""), false);
            require(!Files.exists(rejected),
                    "invalid first request creates no file");
            // Each variant starts from a fresh parse of unchanged. It plants NBT, NBT display or
            // an ordinary fluid requirement at index 0 and reloads. The server must then refuse
            // the rate edit based on what is actually on disk, not on what the client sent.
            for (String flatten : List.of("nbt", "nbt-display", "ordinary")) {
                JsonObject source = JsonParser.parseString(unchanged).getAsJsonObject();
                if (flatten.equals("ordinary")) {
                    source.getAsJsonArray("requirements").set(0, BasicRequirementType.FLUID.create(
                            "minecraft:water", false, 100, 1.0F));
                } else {
                    req(source, 0).add(flatten, new JsonObject());
                }
                Files.writeString(copy, source.toString());
                reload(menu);
                require(!FluidTickEditor.canEdit(req(source, 0)),
                        "advanced source is not flattened");
                // The plain rate input is valid on its own, so a rejection here can only come from
                // the source's current index 0.
                save(player, edit(name, 0, input), false);
                require(read(copy).equals(source),
                        "server validates actual source: " + flatten);
            }

            // Restores the baseline and reloads so the menu revision matches the disk again before
            // the stale-disk test.
            Files.writeString(copy, unchanged);
            reload(menu);
            JsonObject externalChange = read(copy);
            // This change is written without reload, so the menu's revision no longer describes
            // the file; both a replacement and an append must then fail.
            req(externalChange, 0).addProperty("amount", 200);
            Files.writeString(copy, externalChange.toString());
            save(player, edit(name, 0, input), false);
            save(player, new PktMachineEditorFluidTick(
                    name, -1, input.toString(), "", 20, ""), false);
            require(read(copy).equals(externalChange),
                    "unreloaded disk changes rejected for append and replacement");

            // Resets the file once more so the permission and window checks start from a known
            // revision.
            Files.writeString(copy, unchanged);
            reload(menu);
            class DeniedFakePlayer extends FakePlayer {
                DeniedFakePlayer(ServerLevel level, GameProfile profile) {
                    super(level, profile);
                }

                @Override
                public boolean m_20310_(int level) {
                    return false;
                }
            }
            DeniedFakePlayer denied = new DeniedFakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "FluidTickDenied"));
            // The denied menu reuses the valid snapshot, so only the m_20310_ override differs
            // from a request that would succeed.
            MenuMachineEditor deniedMenu = new MenuMachineEditor(25,
                    denied.m_150109_(), menu.snapshot());
            denied.f_36096_ = deniedMenu;
            save(denied, edit(name, 0, input), false);
            // false sends the right window with the literal revision "stale"; true sends window 26
            // with the real revision. Each field alone must cause a rejection.
            for (boolean wrongWindow : List.of(false, true)) {
                require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(
                        wrongWindow ? 26 : 25, UUID.randomUUID(), wrongWindow
                            ? EditorSaveState.revision(menu.snapshot()) : "stale",
                        edit(name, 0, input))).result().success(),
                        "stale window/revision rejected");
            }

            // Picks the first recipe whose source the loader reports as not editable; orElseThrow
            // fails the run if none exists.
            String readOnly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                    .filter(n -> !MachineReloadListener.getRecipeLoader().isSourceEditable(n))
                    .findFirst().orElseThrow();
            save(player, edit(readOnly, 0, input), false);
            require(Files.readString(copy).equals(unchanged),
                    "denied/stale/generated-source writes leave source intact");

            // The action request carrying byte 3 and index 1 is expected to succeed and leave one
            // requirement, the lava input.
            save(player, new ModularmachineryNetwork.PktMachineEditorAction(
                    (byte) 3, "", name, 1, "", false), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(name).requirements().size() == 1,
                    "continuous output supports normal deletion");
            Modularmachinery.LOG.info("[MMCE][fluid-tick-editor-regression] PASS: "
                    + "real wire/first save/append/delete/reload/snapshots/reselection/"
                    + "cancel, actual grouped input/output ticks/batch/selectors/pause/"
                    + "resume/completed waiting, source metadata/legacy chance "
                    + "preservation, invalid/range/NBT/direction/type/stale-source/"
                    + "permission/window/read-only rejection");
        } finally {
            // Restores the fake player's menu field before deleting files, then reloads so the
            // deleted temporary recipe drops out of the loader.
            player.f_36096_ = old;
            Files.deleteIfExists(copy);
            Files.deleteIfExists(rejected);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Builds a four-hatch structure north of origin and drives MachineTicker against the edited
     * recipe. It checks tank amounts after each step to prove the rates apply only to the tagged
     * hatches and that each pass either pays fully or not at all.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, String name) {
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(name);
        // Slots stay null until filled, so the finally block restores only positions whose
        // previous state was captured.
        BlockPos[] positions = new BlockPos[4];
        BlockState[] old = new BlockState[4];
        try {
            MachinePattern pattern = new MachinePattern();
            // Offsets 1 and 2 get input hatches, 3 and 4 get output hatches. Tags are red, wrong,
            // blue, wrong, so only one input and one output match the requirement selectors.
            for (int index = 0; index < 4; index++) {
                positions[index] = StructureMatcher.toWorldOffset(
                        origin, Direction.NORTH, index + 1, 0, 0);
                old[index] = level.m_8055_(positions[index]);
                // Flag 3 is passed to m_7731_ both here and when restoring in finally.
                level.m_7731_(positions[index], (index < 2
                        ? RegistryBlocks.fluidInputHatch
                        : RegistryBlocks.fluidOutputHatch).get().m_49966_(), 3);
                pattern.addPart(new MachinePattern.Part(index + 1, 0, 0,
                        "minecraft:air", index == 0 ? "red" : index == 2 ? "blue" : "wrong"));
            }
            DynamicMachine machine = new DynamicMachine("rate_editor_runtime",
                    "Rate editor runtime", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH,
                    machine, new MachineVariables(), pattern);
            // The casts rely on the hatches placed above having TileFluidTank block entities.
            TileFluidTank redInput = (TileFluidTank) level.m_7702_(positions[0]);
            TileFluidTank wrongInput = (TileFluidTank) level.m_7702_(positions[1]);
            TileFluidTank blueOutput = (TileFluidTank) level.m_7702_(positions[2]);
            TileFluidTank wrongOutput = (TileFluidTank) level.m_7702_(positions[3]);
            RequirementFluidPerTick input =
                    (RequirementFluidPerTick) recipe.requirements().get(0);
            RequirementFluidPerTick output =
                    (RequirementFluidPerTick) recipe.requirements().get(1);
            // The red tank gets 600 and the unmatched input 1000; if the wrong group were drawn
            // from, the amounts below would not hold.
            redInput.getTank().setFluid(new FluidStack(input.fluid().asStack(), 600));
            wrongInput.getTank().setFluid(new FluidStack(input.fluid().asStack(), 1000));
            blueOutput.getTank().setFluid(FluidStack.EMPTY);
            wrongOutput.getTank().setFluid(FluidStack.EMPTY);

            // 600 red stock divided by the 150 rate gives 4, under the limit of 10. The 1000 in
            // the wrong tank must not raise this, and simulation must not drain.
            require(input.getMaxParallelism(context, 10, recipe.requirements()) == 4
                            && redInput.getTank().getFluidAmount() == 600,
                    "simulation uses edited rate and only selected input without draining");
            // Start and finish with batch 2 must not touch the per-tick amounts: red stays 600 and
            // blue stays empty.
            require(MachineTicker.consumeInputs(recipe.requirements(), context, 2),
                    "starting does not prepay continuous fluid");
            MachineTicker.emitOutputs(recipe, recipe.requirements(), context, 2);
            require(redInput.getTank().getFluidAmount() == 600
                            && blueOutput.getTank().isEmpty(),
                    "one-time start/finish paths do not duplicate rates");

            // A null return means the tick paid. At batch 2, 150×2 = 300 is drained, leaving 300,
            // and 75×2 = 150 is filled.
            require(MachineTicker.processPerTick(
                            recipe, recipe.requirements(), context, 2, false) == null
                            && redInput.getTank().getFluidAmount() == 300
                            && blueOutput.getTank().getFluidAmount() == 150,
                    "edited 150/75 rates pay at batch two");
            // 299 is one short of the 300 needed. A non-null return signals a pause, with no
            // partial drain or fill even though the wrong tank holds 1000.
            redInput.getTank().setFluid(new FluidStack(input.fluid().asStack(), 299));
            require(MachineTicker.processPerTick(
                            recipe, recipe.requirements(), context, 2, false) != null
                            && redInput.getTank().getFluidAmount() == 299
                            && blueOutput.getTank().getFluidAmount() == 150,
                    "shortfall pauses atomically despite wrong-group stock");
            // Filling blue to capacity leaves no room for 150, so the tick must pause without
            // draining red or spilling into the wrong output.
            redInput.getTank().setFluid(new FluidStack(input.fluid().asStack(), 600));
            blueOutput.getTank().setFluid(new FluidStack(
                    output.fluid().asStack(), blueOutput.getTank().getCapacity()));
            require(MachineTicker.processPerTick(
                            recipe, recipe.requirements(), context, 2, false) != null
                            && redInput.getTank().getFluidAmount() == 600
                            && wrongOutput.getTank().isEmpty(),
                    "selected full output pauses rather than filling wrong group");
            // With blue emptied again the same tick pays: 600 becomes 300 and blue gets 150.
            blueOutput.getTank().setFluid(FluidStack.EMPTY);
            require(MachineTicker.processPerTick(
                            recipe, recipe.requirements(), context, 2, false) == null
                            && redInput.getTank().getFluidAmount() == 300
                            && blueOutput.getTank().getFluidAmount() == 150,
                    "rate resumes after space returns");
            // Passing true must make the tick return null while leaving every tank exactly as it
            // was after the previous paid tick.
            require(MachineTicker.processPerTick(
                            recipe, recipe.requirements(), context, 2, true) == null
                            && redInput.getTank().getFluidAmount() == 300
                            && blueOutput.getTank().getFluidAmount() == 150
                            && wrongInput.getTank().getFluidAmount() == 1000
                            && wrongOutput.getTank().isEmpty(),
                    "completed waiting and other groups remain untouched");
        } finally {
            for (int index = 0; index < 4; index++) {
                if (old[index] != null) {
                    level.m_7731_(positions[index], old[index], 3);
                }
            }
        }
    }

    /**
     * Fetches the requirement object at index; it throws when the requirements array is missing or
     * too short.
     */
    private static JsonObject req(JsonObject recipe, int index) {
        return recipe.getAsJsonArray("requirements").get(index).getAsJsonObject();
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Builds an in-place edit with an empty machine name; recipe time 20 and an empty last field.
     */
    private static PktMachineEditorFluidTick edit(
            String name, int index, JsonObject requirement) {
        return new PktMachineEditorFluidTick(
                name, index, requirement.toString(), "", 20, "");
    }

    /**
     * Reloads recipes and then refreshes the menu snapshot. Without the second step, save would
     * compute its revision from stale data and valid requests would be rejected.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipe list in the menu's snapshot JSON by name, so it reflects
     * what the client was last sent, not the file.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String name) {
        JsonObject root = JsonParser.parseString(menu.snapshot()).getAsJsonObject();
        for (JsonElement machineElement : root.getAsJsonArray("machines")) {
            JsonObject machine = machineElement.getAsJsonObject();
            for (JsonElement recipeElement : machine.getAsJsonArray("recipes")) {
                JsonObject recipe = recipeElement.getAsJsonObject();
                if (name.equals(recipe.get("name").getAsString())) {
                    return recipe;
                }
            }
        }
        throw new AssertionError("Missing fluid tick editor snapshot");
    }

    /**
     * Every request uses the menu's own window id, a fresh UUID and the revision of the menu's
     * current snapshot, so it is valid unless the edit itself or the player is refused.
     */
    private static void save(FakePlayer player, Object edit, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), edit);
        // Encoding then decoding the request through a byte buffer exercises the same
        // serialization a network packet uses before processing.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected,
                    "save result: " + reply.result().message());
            // On success the reply must carry a snapshot, and the menu must already equal a
            // freshly built global snapshot. This shows that reload and sync happen before the
            // acknowledgement.
            if (expected) {
                require(reply.snapshot() != null
                                && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "reload and authoritative sync precede acknowledgement");
            }
        } finally {
            // Released in finally because Unpooled buffers are reference counted, even when
            // require throws.
            buffer.release();
        }
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError("Fluid tick editor: " + message);
        }
    }
}
