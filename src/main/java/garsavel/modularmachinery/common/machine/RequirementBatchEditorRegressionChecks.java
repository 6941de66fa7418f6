/*
 * Runs an in-world regression check of the per-requirement batch policy editor against a temporary
 * recipe fixture. run writes machine and recipe JSON files, reloads them, opens an editor menu for
 * a fake player, and sends each save through save, which encodes and decodes a real request packet
 * before processing it. After each save it compares the rewritten file with a merge-based
 * expectation and checks the reloaded requirement, its scaled copies, the snapshot codec and the
 * editor snapshot. checkRuntime places real buses and hatches beside origin and measures what each
 * requirement pays at parallelism four. A failed check throws an AssertionError, and finally
 * blocks restore files, menus and blocks.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockVariantComponent;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.RequirementBatchEditor;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementBatch;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.IntTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Static-only holder of the check; run is the entry point and every other method is a helper for
 * it.
 */
public final class RequirementBatchEditorRegressionChecks {

    private RequirementBatchEditorRegressionChecks() {}

    /**
     * Builds the fixture, then runs its checks in a fixed order: policy saves, rejected saves,
     * stale and external edits, invalid booleans, a shared source, then read-only, permission and
     * closed-window rejection. Later steps depend on the file state that earlier ones leave
     * behind.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random suffix with the dashes removed keeps the fixture's file names and recipe ids
        // unique for each run.
        String id = "requirement_batch_" + UUID.randomUUID().toString().replace("-", "");
        String other = id + "_other";
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        // A second machine file beside the first, so that the shared-source step can list two
        // owning machines.
        Path otherFile = machineFile.resolveSibling(other + ".json");
        // Overrides m_20310_ to return true for every argument, so this player passes whatever
        // check calls it; DeniedPlayer below returns false instead.
        class TestPlayer extends FakePlayer {
            TestPlayer(ServerLevel level, GameProfile name) { super(level, name); }
            @Override public boolean m_20310_(int permissionLevel) { return true; }
        }
        var player = new TestPlayer(level,
            new GameProfile(UUID.randomUUID(), "RequirementBatch"));
        // The player's original f_36096_ is kept so that both the closed-window step and the
        // finally block can put it back.
        AbstractContainerMenu oldMenu = player.f_36096_;
        try {
            // A minimal machine with a single part; the second machine file is a byte-for-byte
            // copy of it.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            Files.writeString(otherFile, Files.readString(machineFile));
            JsonObject source = new JsonObject();
            source.addProperty("machine", id); source.addProperty("registryName", id);
            source.addProperty("recipeTime", 40);
            source.addProperty("authorNote", "recipe metadata");
            JsonArray tips = new JsonArray(); tips.add("independent explanation"); source.add("tooltips", tips);
            JsonArray requirements = new JsonArray();
            // Row 0 adds NBT matching, an NBT display, a selector tag, trigger fields and an extra
            // note, so that saves can be checked for leaving every unrelated key intact.
            JsonObject advanced = BasicRequirementType.ITEM.create("minecraft:coal", false, 2, 1f);
            advanced.add("nbt", JsonParser.parseString("{\"quality\":\">=3\"}"));
            advanced.add("nbt-display", JsonParser.parseString("{\"quality\":3}"));
            advanced.addProperty("selector-tag", "red"); advanced.addProperty("triggerTime", 4);
            advanced.addProperty("triggerRepeatable", true); advanced.addProperty("authorNote", "preserve advanced matching");
            requirements.add(advanced);
            // Row order is fixed and later code indexes it: 1 item in, 2 item out, 3 fluid in, 4
            // fluid out, 5 energy in, 6 energy out, 7 and 8 per-tick fluid, 9 durability, 10 fuel,
            // 11 input group, 12 weighted output group, 13 catalyst, 14 smart interface.
            requirements.add(BasicRequirementType.ITEM.create("minecraft:iron_ingot", false, 2, 1f));
            requirements.add(BasicRequirementType.ITEM.create("minecraft:diamond", true, 2, 1f));
            requirements.add(BasicRequirementType.FLUID.create("minecraft:water", false, 100, 1f));
            requirements.add(BasicRequirementType.FLUID.create("minecraft:lava", true, 50, 1f));
            requirements.add(BasicRequirementType.ENERGY.create("", false, 20, 1f));
            requirements.add(BasicRequirementType.ENERGY.create("", true, 10, 1f));
            requirements.add(FluidTickEditor.create("minecraft:water", false, 10));
            requirements.add(FluidTickEditor.create("minecraft:lava", true, 5));
            requirements.add(DurabilityEditor.create("minecraft:iron_pickaxe", 2, 3, 1f));
            requirements.add(FuelEditor.create(1600, 1f));
            // The input group has a single candidate that needs 2 items, so checkRuntime expects 2
            // per paid copy.
            JsonObject inputGroup = IngredientGroupEditor.empty();
            JsonObject coal = IngredientGroupEditor.candidate("minecraft:coal");
            coal.addProperty("amount", 2);
            inputGroup.getAsJsonArray("items").add(coal);
            requirements.add(inputGroup);
            // The output candidate fixes its minimum and maximum at 2, so the weighted output
            // always yields exactly 2 per copy.
            JsonObject outputGroup = IngredientGroupEditor.empty(true);
            JsonObject gold = IngredientGroupEditor.candidate("minecraft:gold_ingot", true);
            gold.addProperty("amount", 2); gold.addProperty("minAmount", 2); gold.addProperty("maxAmount", 2);
            outputGroup.getAsJsonArray("items").add(gold);
            requirements.add(outputGroup);
            JsonObject catalyst = CatalystEditor.empty();
            catalyst.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:emerald"));
            requirements.add(catalyst);
            requirements.add(SmartInterfaceEditor.create("mode", 0f, 1f));
            // Gas rows are appended only when mekanism is loaded, so they land at 15 and 16 and
            // the fixed indices above stay valid; the policy loop covers them through
            // requirements.size().
            if (ModList.get().isLoaded("mekanism")) {
                for (String type : List.of("gas", "gas_pertick")) {
                    JsonObject gas = new JsonObject();
                    gas.addProperty("type", "modularmachinery:" + type); gas.addProperty("io-type", "input");
                    gas.addProperty("gas", "mekanism:hydrogen"); gas.addProperty("amount", 10);
                    requirements.add(gas);
                }
            }
            source.add("requirements", requirements);
            Files.writeString(file, source.toString());
            // The recipe must be loaded before the menu is built, because the menu's snapshot is
            // taken from the current loader state.
            MachineReloadListener.reloadNow();
            // Window id 34 is reused later by the closed-menu request.
            MenuMachineEditor menu = new MenuMachineEditor(34, player.m_150109_(),
                PktMachineEditorRequest.snapshot());
            // save reads the menu back from f_36096_, so it has to be installed before any save.
            player.f_36096_ = menu;
            require(MachineReloadListener.getRecipeLoader().getRecipe(id) != null,
                "fixture including advanced input loads");
            // Row 0 carries NBT and trigger fields, yet the snapshot must still offer it for batch
            // editing.
            require(req(snapshot(menu, id), 0).get("editableBatch").getAsBoolean(),
                "NBT and trigger requirements permit isolated batch edits");
            require(!req(snapshot(menu, id), 13).get("editableBatch").getAsBoolean()
                && !req(snapshot(menu, id), 14).get("editableBatch").getAsBoolean(),
                "catalyst and smart conditions excluded");
            // The catalyst row's JSON has no parallelizeUnaffected key, yet the loaded requirement
            // must report exempt.
            require(((RequirementCatalyst) MachineReloadListener.getRecipeLoader().getRecipe(id)
                .requirements().get(13)).isParallelizeUnaffected(), "catalyst constructor default stays exempt");
            // Policy 0 means no field in the source, which differs from an explicit value.
            require(RequirementBatchEditor.policy(advanced) == 0,
                "omitted policy distinct from explicit follow");
            String before = Files.readString(file);
            // merge returns a separate object: advanced keeps no new key and the file on disk is
            // unchanged, so merging alone never persists anything.
            JsonObject local = RequirementBatchEditor.merge(advanced, 2);
            require(!advanced.has("parallelizeUnaffected")
                && local.get("parallelizeUnaffected").getAsBoolean()
                && Files.readString(file).equals(before), "cancelled draft never writes");
            for (int policy : List.of(2, 1, 0)) {
                for (int index = 0; index < requirements.size(); index++) {
                    // Rows 13 and 14 are the catalyst and smart-interface rows; saving to them
                    // must fail, which is checked separately below.
                    if (index == 13 || index == 14) continue;
                    JsonObject previous = read(file);
                    save(player, new PktMachineEditorRequirementBatch(id, index, policy), true);
                    // The expected file is the previous file with only this row replaced by
                    // merge's output. Any other change, such as reordered metadata or a touched
                    // neighbour row, makes the equality fail.
                    JsonObject expected = previous.deepCopy();
                    expected.getAsJsonArray("requirements").set(index,
                        RequirementBatchEditor.merge(req(previous, index), policy));
                    require(read(file).equals(expected),
                        "only batch field changed, metadata and all other rows preserved");
                    MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
                    Requirement.Parallelizable runtime = (Requirement.Parallelizable)
                        loaded.requirements().get(index);
                    // After the save triggers a reload, the runtime flag must be set exactly when
                    // the saved policy equals EXEMPT.
                    require(runtime.isParallelizeUnaffected() == (policy == RequirementBatchEditor.EXEMPT),
                        "JSON reload applies batch policy");
                    // Scaling by a factor of 1, with and without the chance flag, produces new
                    // requirement objects, and each must carry the same exemption as the loaded
                    // one.
                    for (boolean chance : List.of(false, true)) {
                        Requirement.Parallelizable scaled =
                            (Requirement.Parallelizable) loaded.requirements().get(index)
                                .scaled(1f, RecipeModifier.OPERATION_MULTIPLY, loaded.requirements().get(index).getIOType(), chance);
                        require(scaled.isParallelizeUnaffected()
                            == runtime.isParallelizeUnaffected(),
                            "amount/chance modifier copies preserve exemption");
                    }
                    // An encode and decode round trip of the whole recipe must keep the resolved
                    // flag for this row.
                    require(((Requirement.Parallelizable) RecipeSnapshotCodec.decode(
                        RecipeSnapshotCodec.encode(loaded, Map.of())).requirements().get(index))
                        .isParallelizeUnaffected() == runtime.isParallelizeUnaffected(),
                        "runtime snapshot preserves resolved exemption");
                    // The editor snapshot must report the policy just saved, so that 0 (field
                    // omitted) is told apart from an explicit value.
                    require(req(snapshot(menu, id), index).get("batchPolicy").getAsInt() == policy,
                        "editor remembers default vs explicit setting");
                }
                // Once every row holds the same policy, real blocks check what is actually paid;
                // policy 0 and 1 are expected to pay four copies.
                checkRuntime(level, origin, MachineReloadListener.getRecipeLoader().getRecipe(id),
                    policy == RequirementBatchEditor.EXEMPT);
            }
            require(!req(read(file), 1).has("parallelizeUnaffected"), "restore default removes source field");

            before = Files.readString(file);
            // Out-of-range indices (-1, size, 512) and the two unsupported rows must all be
            // refused with a valid policy of 2.
            for (int index : List.of(-1, 13, 14, requirements.size(), 512)) {
                save(player, new PktMachineEditorRequirementBatch(id, index, 2), false);
            }
            // Only policies 0 to 2 occur in the successful saves; -1, 3 and Integer.MAX_VALUE must
            // be refused.
            for (int policy : List.of(-1, 3, Integer.MAX_VALUE)) {
                save(player, new PktMachineEditorRequirementBatch(id, 1, policy), false);
            }
            require(Files.readString(file).equals(before),
                "invalid index/policy/unsupported types cannot write");

            // This request captures the current revision before the save below changes the file,
            // so its revision is stale by the time it is processed.
            PktMachineEditorRequest stale = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()),
                new PktMachineEditorRequirementBatch(id, 1, 1));
            save(player, new PktMachineEditorRequirementBatch(id, 1, 2), true);
            require(!PktMachineEditorRequest.process(player, stale).result().success(),
                "stale editor revision rejected");

            // The file is rewritten directly and not reloaded, so the menu's revision still
            // describes the older source and the next save must fail without writing.
            JsonObject external = read(file);
            external.addProperty("authorNote", "external edit");
            Files.writeString(file, external.toString());
            save(player, new PktMachineEditorRequirementBatch(id, 1, 1), false);
            require(read(file).equals(external), "full-source external change rejected");

            // Reloads so that the menu matches the external edit before the invalid-value cases
            // run.
            reload(menu);
            // A string, a number, null and an array each stand in for a JSON boolean; each must
            // make the whole recipe fail to load instead of being ignored.
            for (JsonElement invalid : List.of(new JsonPrimitive("true"), new JsonPrimitive(1),
                JsonNull.INSTANCE, new JsonArray())) {
                JsonObject bad = external.deepCopy();
                req(bad, 1).add("parallelizeUnaffected", invalid);
                Files.writeString(file, bad.toString());
                reload(menu);
                require(MachineReloadListener.getRecipeLoader().getRecipe(id) == null,
                    "invalid JSON boolean rejects recipe rather than silently ignoring field");
            }
            // Restores the valid source so the recipe loads again for the shared-source step.
            Files.writeString(file, external.toString());
            reload(menu);

            // Makes one recipe file serve two machines and clears row 1's field, so the save below
            // starts from the default.
            JsonObject shared = read(file);
            JsonArray owners = new JsonArray(); owners.add(id); owners.add(other);
            shared.add("machine", owners);
            req(shared, 1).remove("parallelizeUnaffected");
            Files.writeString(file, shared.toString());
            reload(menu);
            // With two owners, the loaded recipes are addressed as id_sub_0 and id_sub_1; saving
            // through _sub_0 must also change _sub_1, because both come from one file.
            save(player, new PktMachineEditorRequirementBatch(id + "_sub_0", 1, 2), true);
            require(((Requirement.Parallelizable) MachineReloadListener.getRecipeLoader()
                .getRecipe(id + "_sub_1").requirements().get(1)).isParallelizeUnaffected(),
                "shared file updates both variants");

            before = Files.readString(file);
            // Picks any loaded recipe whose source is not editable; orElseThrow ends the run if
            // there is none.
            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name))
                .findFirst().orElseThrow();
            save(player, new PktMachineEditorRequirementBatch(readonly, 0, 2), false);
            class DeniedPlayer extends FakePlayer {
                DeniedPlayer(ServerLevel level, GameProfile name) { super(level, name); }
                @Override public boolean m_20310_(int permissionLevel) { return false; }
            }
            var denied = new DeniedPlayer(level, new GameProfile(UUID.randomUUID(), "BatchDenied"));
            // The denied player gets an open editor menu with the current snapshot, so only the
            // permission override makes its save fail.
            denied.f_36096_ = new MenuMachineEditor(34, denied.m_150109_(), menu.snapshot());
            save(denied, new PktMachineEditorRequirementBatch(id + "_sub_0", 1, 1), false);
            // With the original f_36096_ back in place, a request for window 34 has no matching
            // editor menu, and the empty revision is irrelevant.
            player.f_36096_ = oldMenu;
            require(!PktMachineEditorRequest.process(player,
                new PktMachineEditorRequest(34, UUID.randomUUID(), "",
                new PktMachineEditorRequirementBatch(id + "_sub_0", 1, 1)))
                .result().success(), "closed menu rejected");
            // The read-only save, the permission check and the closed-window request must all
            // leave the fixture file unchanged.
            require(Files.readString(file).equals(before),
                "read-only/permission/window failures preserve source");
            Modularmachinery.LOG.info("[MMCE][requirement-batch-editor-regression] PASS: real wire/atomic "
                + "field-only save/reload/default-vs-explicit/editor+runtime codecs, actual item/fluid/FE/rate"
                + "/durability/fuel/alternative/weighted-output payments at batch four, metadata/NBT/triggers/"
                + "selectors preserved, catalyst default/smart exclusion, optional gas policies, shared source "
                + "and invalid/type/stale/external/permission/window/read-only rejection; UI needs client "
                + "verification");
        } finally {
            // Restoring the menu, deleting the three fixture files and reloading runs even after a
            // failed check, so the fixture recipes do not stay loaded.
            player.f_36096_ = oldMenu;
            for (Path path : List.of(file, machineFile, otherFile)) Files.deleteIfExists(path);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Places an item input and output bus, a fluid input and output hatch, and an energy input and
     * output hatch in a row north of origin, then runs the saved requirements through
     * MachineTicker at parallelism four. With exempt false each row pays four copies, so every
     * expected value is a base amount times copies.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, MachineRecipe loaded,
                                     boolean exempt) {
        List<BlockVariantComponent> blocks = List.of(
            RegistryBlocks.itemInputBus.get(), RegistryBlocks.itemOutputBus.get(),
            RegistryBlocks.fluidInputHatch.get(), RegistryBlocks.fluidOutputHatch.get(),
            RegistryBlocks.energyInputHatch.get(), RegistryBlocks.energyOutputHatch.get());
        // Previous block states are stored per position and put back in finally; a null entry
        // means the failure happened before that position was replaced.
        var positions = new BlockPos[blocks.size()];
        var saved = new BlockState[blocks.size()];
        // exempt requirements are paid once instead of once per batch copy
        int copies = exempt ? 1 : 4;
        try {
            MachinePattern pattern = new MachinePattern();
            for (int i = 0; i < blocks.size(); i++) {
                // Offsets 1 to 6 along the first axis each get one block, matching the pattern
                // part added at the same offset.
                positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i + 1, 0, 0);
                saved[i] = level.m_8055_(positions[i]);
                level.m_7731_(positions[i], blocks.get(i).m_49966_(), 3);
                pattern.addPart(new MachinePattern.Part(i + 1, 0, 0, "minecraft:air"));
            }
            DynamicMachine machine = new DynamicMachine("batch_runtime", "Batch", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine,
                new MachineVariables(), pattern);
            IItemHandlerModifiable input = (IItemHandlerModifiable)
                ((TileItemBus) level.m_7702_(positions[0])).getInventory();
            IItemHandlerModifiable output = (IItemHandlerModifiable)
                ((TileItemBus) level.m_7702_(positions[1])).getInventory();
            for (int i = 0; i < input.getSlots(); i++) input.setStackInSlot(i, ItemStack.f_41583_);
            for (int i = 0; i < output.getSlots(); i++) output.setStackInSlot(i, ItemStack.f_41583_);
            var inFluid = (TileFluidTank) level.m_7702_(positions[2]);
            var outFluid = (TileFluidTank) level.m_7702_(positions[3]);
            var inEnergy = (TileEnergyHatch) level.m_7702_(positions[4]);
            var outEnergy = (TileEnergyHatch) level.m_7702_(positions[5]);
            // Requirements are taken from a decoded snapshot of loaded, not from loaded itself, so
            // setParallelism and setIgnoreOutputCheck act on these decoded objects.
            List<Requirement> reqs = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded,
                Map.of())).requirements();
            for (Requirement requirement : reqs) {
                if (requirement instanceof Requirement.Parallelizable parallel) parallel.setParallelism(4);
            }

            // Row 1 needs 2 items per copy, so slot 0 must drop from 32 to 30 when exempt, or to
            // 24 when batched.
            input.setStackInSlot(0, new ItemStack(Items.f_42416_, 32));
            require(MachineTicker.consumeInputs(List.of(reqs.get(1)), context, 4)
                && input.getStackInSlot(0).m_41613_() == 32 - 2 * copies,
                "saved item input exemption controls actual quantity");
            MachineTicker.emitOutputs(loaded, List.of(reqs.get(2)), context, 4);
            require(output.getStackInSlot(0).m_41613_() == 2 * copies,
                "saved item output exemption controls actual product count");

            // Fills every output slot with 64 of another item, then sets slot 0 to 62. That leaves
            // room for the exempt 2 items but not the batched 8, so allocation succeeds only when
            // exempt.
            for (int i = 0; i < output.getSlots(); i++) {
                output.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
            }
            output.setStackInSlot(0, new ItemStack(Items.f_42415_, 62));
            require(MachineTicker.outputAllocationFailure(context, List.of(reqs.get(2)), 4) == null
                    == exempt,
                "output allocation reserves one exempt quantity rather than batch quantity");

            // Row 3 takes 100 mB per copy, leaving 900 when exempt or 600 when batched; row 4 then
            // emits 50 or 200.
            inFluid.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000));
            outFluid.getTank().setFluid(FluidStack.EMPTY);
            require(MachineTicker.consumeInputs(List.of(reqs.get(3)), context, 4)
                && inFluid.getTank().getFluidAmount() == 1000 - 100 * copies,
                "one-time fluid input exemption");
            MachineTicker.emitOutputs(loaded, List.of(reqs.get(4)), context, 4);
            require(outFluid.getTank().getFluidAmount() == 50 * copies,
                "one-time fluid output exemption");
            // Leaves exactly 50 mB of space, which fits one exempt payment but not four.
            outFluid.getTank().setFluid(new FluidStack(Fluids.f_76195_,
                outFluid.getTank().getCapacity() - 50));
            require(MachineTicker.outputAllocationFailure(context, List.of(reqs.get(4)), 4) == null
                    == exempt,
                "fluid output allocation uses the same exempt quantity as emission");

            inFluid.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000));
            outFluid.getTank().setFluid(FluidStack.EMPTY);
            // Per-tick rows 7 and 8 move 10 mB in and 5 mB out per copy; processPerTick returns
            // null on success and a failure key otherwise.
            List<Requirement> rates = List.of(reqs.get(7), reqs.get(8));
            require(MachineTicker.processPerTick(single(rates), rates, context, 4, false) == null
                && inFluid.getTank().getFluidAmount() == 1000 - 10 * copies
                && outFluid.getTank().getFluidAmount() == 5 * copies,
                "saved input/output mB/t exemptions");

            // Input energy starts at 1000 and output at 0; the energy rows then cost 20 and
            // produce 10 per copy, for example 920 and 40 when batched.
            inEnergy.getEnergyStorage().deserializeNBT(IntTag.m_128679_(1000));
            outEnergy.getEnergyStorage().deserializeNBT(IntTag.m_128679_(0));
            // The energy output row may start with an empty output hatch.
            require(reqs.get(6).canStart(context), "empty output hatch permits generator startup");
            List<Requirement> energy = List.of(reqs.get(5), reqs.get(6));
            require(MachineTicker.processPerTick(single(energy), energy, context, 4, false) == null
                && inEnergy.getStoredEnergy() == 1000 - 20 * copies
                && outEnergy.getStoredEnergy() == 10 * copies,
                "saved input/output FE/t exemptions: in=" + inEnergy.getStoredEnergy()
                    + ", out=" + outEnergy.getStoredEnergy());
            inEnergy.getEnergyStorage().deserializeNBT(IntTag.m_128679_(1000));
            require(MachineTicker.processPerTick(single(List.of(reqs.get(5))), List.of(reqs.get(5)),
                context, 4, false) == null
                && inEnergy.getStoredEnergy() == 1000 - 20 * copies,
                "simple input-only energy path honors exemption too");

            // With the energy output full, the combined tick must fail on output space before
            // anything is taken, so input energy and water stay at 1000 and the output tank stays
            // empty.
            inEnergy.getEnergyStorage().deserializeNBT(IntTag.m_128679_(1000));
            outEnergy.getEnergyStorage().deserializeNBT(
                IntTag.m_128679_(outEnergy.getCapacity()));
            inFluid.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000));
            outFluid.getTank().setFluid(FluidStack.EMPTY);
            List<Requirement> joint = List.of(reqs.get(5), reqs.get(6), reqs.get(7), reqs.get(8));
            require("craftcheck.failure.energy.output.space".equals(
                MachineTicker.processPerTick(single(joint), joint, context, 4, false))
                && inEnergy.getStoredEnergy() == 1000
                && inFluid.getTank().getFluidAmount() == 1000
                && outFluid.getTank().isEmpty(),
                "full energy output pauses before paying energy or fluid inputs");
            // Emptying the output lets the same four rows run, each paying its per-copy amount.
            outEnergy.getEnergyStorage().deserializeNBT(IntTag.m_128679_(0));
            require(MachineTicker.processPerTick(single(joint), joint, context, 4, false) == null
                && inEnergy.getStoredEnergy() == 1000 - 20 * copies
                && outEnergy.getStoredEnergy() == 10 * copies
                && inFluid.getTank().getFluidAmount() == 1000 - 10 * copies,
                "energy generation and joint rates resume together");
            // With the final argument true, the tick must leave input energy, input fluid and
            // output energy as they were.
            int heldEnergy = inEnergy.getStoredEnergy();
            int heldFluid = inFluid.getTank().getFluidAmount();
            require(MachineTicker.processPerTick(single(joint), joint, context, 4, true) == null
                && inEnergy.getStoredEnergy() == heldEnergy
                && inFluid.getTank().getFluidAmount() == heldFluid
                && outEnergy.getStoredEnergy() == 10 * copies,
                "completed waiting does not generate or pay another tick");
            // With the output full again, the ignore flag lets the energy tick succeed while the
            // hatch stays at capacity, so the excess is dropped.
            outEnergy.getEnergyStorage().deserializeNBT(
                IntTag.m_128679_(outEnergy.getCapacity()));
            reqs.get(6).setIgnoreOutputCheck(true);
            require(MachineTicker.processPerTick(single(energy), energy, context, 4, false) == null
                && outEnergy.getStoredEnergy() == outEnergy.getCapacity(),
                "ignore-output-check permits voiding excess FE");

            // Row 9 must leave a damage value of 6 per paid copy: 6 when exempt, 24 when batched.
            input.setStackInSlot(0, new ItemStack(Items.f_42385_));
            require(MachineTicker.consumeInputs(List.of(reqs.get(9)), context, 4)
                && input.getStackInSlot(0).m_41773_() == 6 * copies, "saved tool-use exemption");
            // Row 10's fuel budget uses one item per copy, so 8 drops to 7 when exempt or to 4
            // when batched.
            input.setStackInSlot(0, new ItemStack(Items.f_42413_, 8));
            require(MachineTicker.consumeInputs(List.of(reqs.get(10)), context, 4)
                && input.getStackInSlot(0).m_41613_() == 8 - copies, "saved fuel-budget exemption");
            input.setStackInSlot(0, new ItemStack(Items.f_42413_, 32));
            require(MachineTicker.consumeInputs(List.of(reqs.get(11)), context, 4)
                && input.getStackInSlot(0).m_41613_() == 32 - 2 * copies,
                "saved alternative-input exemption");
            // Output slots are cleared so that the weighted output's 2 per copy lands in slot 0.
            for (int i = 0; i < output.getSlots(); i++) output.setStackInSlot(i, ItemStack.f_41583_);
            MachineTicker.emitOutputs(loaded, List.of(reqs.get(12)), context, 4);
            require(output.getStackInSlot(0).m_41613_() == 2 * copies, "saved weighted-output exemption");
        } finally {
            // Puts back every block that was replaced, whether or not the checks passed.
            for (int i = 0; i < saved.length; i++) {
                if (saved[i] != null) level.m_7731_(positions[i], saved[i], 3);
            }
        }
    }

    /**
     * Wraps a list of requirements in a throwaway recipe named batch_runtime; processPerTick takes
     * it as its first argument alongside the same list.
     */
    private static MachineRecipe single(List<Requirement> requirements) {
        return new MachineRecipe(
            "batch_runtime", "batch_runtime", 40, requirements, null, false, -1, "");
    }

    /**
     * Returns the requirement object at index in a source or snapshot recipe; it throws if the
     * index is out of range or the element is not an object.
     */
    private static JsonObject req(JsonObject json, int index) {
        return json.getAsJsonArray("requirements").get(index).getAsJsonObject();
    }

    /**
     * Parses the current file contents, so comparisons see exactly what the save wrote.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Reloads the recipes and refreshes the menu snapshot, so that later saves compute their
     * revision from the reloaded state.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes in the menu snapshot for the given name, throwing if the
     * recipe is not listed, for example after a failed load.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject()
            .getAsJsonArray("machines")) {
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) {
                    return recipe.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("Missing batch-editor snapshot");
    }

    /**
     * Sends a mutation the way a client would and asserts whether it succeeded. The revision comes
     * from the menu's current snapshot, so a file changed behind the menu's back makes the request
     * stale.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Encoding into a buffer and decoding back means the packet codec is exercised in
            // every save, not only the processing step.
            PktMachineEditorRequest.encode(new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), mutation), buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player,
                PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected,
                "save result: " + reply.result().message());
            // A successful save must return a snapshot and leave the menu synchronized with a
            // freshly built authoritative snapshot.
            if (expected) {
                require(reply.snapshot() != null
                    && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                    "reload and authoritative synchronization precede confirmation");
            }
        } finally {
            buffer.release();
        }
    }

    /**
     * Every failed check throws an AssertionError with a common prefix; run's finally block still
     * cleans up.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Requirement batch editor: " + message);
    }
}
