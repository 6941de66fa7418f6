/*
 * Regression checks for the per-requirement trigger editor, driven from a live server level. run
 * writes a throwaway machine and recipe into the data directories, reloads them, and saves trigger
 * edits through the editor request packet as a fake player. After each save it compares the JSON
 * file, the reloaded recipe, the runtime codec copy and the editor snapshot. checkRuntime and
 * checkLifecycle then place real input blocks and controllers to test when delayed payments are
 * charged, through the triggered-input path and the full ticker path. Every failure throws
 * AssertionError via require, and each finally block restores the blocks, the player's menu and
 * the data files.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.BlockFactoryController;
import garsavel.modularmachinery.common.block.BlockVariantComponent;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.RequirementTriggerEditor;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementTrigger;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Static-only holder; any failed check throws AssertionError from require instead of returning a
 * status.
 */
public final class RequirementTriggerEditorRegressionChecks {

    private RequirementTriggerEditorRegressionChecks() {}

    /**
     * Runs every check in order and removes the three files it created in finally, even when a
     * check fails. The steps build on each other: the runtime and lifecycle checks read the recipe
     * as the trigger loop and the save before them left it, and the later rejection checks compare
     * against file contents captured after those saves.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random suffix with dashes removed keeps the recipe and machine names unique, so
        // leftovers from another run cannot collide.
        String recipeName = "requirement_trigger_" + UUID.randomUUID().toString().replace("-", "");
        String siblingName = recipeName + "_other";
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(recipeName + ".json");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(recipeName + ".json");
        Path siblingFile = machineFile.resolveSibling(siblingName + ".json");
        // Fake player whose m_20310_ override returns true for any level, so the editor's
        // permission gate passes; DeniedEditorPlayer below returns false for the negative case.
        class TriggerEditorPlayer extends FakePlayer {
            TriggerEditorPlayer(ServerLevel world, GameProfile name) { super(world, name); }
            @Override
            public boolean m_20310_(int permissionLevel) { return true; }
        }
        TriggerEditorPlayer player = new TriggerEditorPlayer(
                level,
                new GameProfile(UUID.randomUUID(), "TriggerEditor"));
        // The player's current menu is kept so finally can put it back after the editor menu is
        // swapped in.
        AbstractContainerMenu originalMenu = player.f_36096_;
        try {
            // A second machine file with identical content lets the shared-machine check point one
            // recipe at two machines.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            Files.writeString(siblingFile, Files.readString(machineFile));
            JsonObject original = new JsonObject();
            original.addProperty("machine", recipeName);
            original.addProperty("registryName", recipeName);
            original.addProperty("recipeTime", 40);
            original.addProperty("authorNote", "keep recipe metadata");
            JsonArray requirements = new JsonArray();
            // Row 0 carries NBT, a selector tag, the batch flag and an unknown authorNote, so
            // every trigger save must prove that these untouched keys survive byte-for-byte in the
            // JSON.
            JsonObject coal = BasicRequirementType.ITEM.create("minecraft:coal", false, 2, 1F);
            coal.add("nbt", JsonParser.parseString("{\"quality\":\">=3\"}"));
            coal.addProperty("selector-tag", "red");
            coal.addProperty("parallelizeUnaffected", true);
            coal.addProperty("authorNote", "keep requirement metadata");
            requirements.add(coal);
            requirements.add(BasicRequirementType.ITEM.create("minecraft:iron_ingot", false, 2, 1F));
            requirements.add(BasicRequirementType.FLUID.create("minecraft:water", false, 100, 1F));
            requirements.add(DurabilityEditor.create("minecraft:iron_pickaxe", 1, 3, 1F));
            requirements.add(FuelEditor.create(1600, 1F));
            JsonObject group = IngredientGroupEditor.empty();
            group.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:coal"));
            requirements.add(group);
            // The boolean argument is true here and false for the input rows, and this diamond row
            // at index 6 must not be trigger-editable.
            requirements.add(BasicRequirementType.ITEM.create("minecraft:diamond", true, 1, 1F));
            requirements.add(BasicRequirementType.ENERGY.create("", false, 10, 1F));
            requirements.add(FluidTickEditor.create("minecraft:water", false, 5));
            JsonObject catalyst = CatalystEditor.empty();
            catalyst.getAsJsonArray("items").add(IngredientGroupEditor.candidate("minecraft:emerald"));
            requirements.add(catalyst);
            requirements.add(SmartInterfaceEditor.create("mode", 0F, 1F));
            // Rows 11 (gas) and 12 (gas_pertick) exist only when mekanism is loaded, so
            // requirements.size() is 11 or 13 and later index checks depend on it.
            if (ModList.get().isLoaded("mekanism")) {
                for (String gasType : List.of("gas", "gas_pertick")) {
                    JsonObject gas = new JsonObject();
                    gas.addProperty("type", "modularmachinery:" + gasType);
                    gas.addProperty("io-type", "input");
                    gas.addProperty("gas", "mekanism:hydrogen");
                    gas.addProperty("amount", 10);
                    requirements.add(gas);
                }
            }
            original.add("requirements", requirements);
            Files.writeString(file, original.toString());
            // The file must be reloaded before the editor snapshot is taken, or the recipe would
            // be missing from the snapshot and from the loader.
            MachineReloadListener.reloadNow();
            require(MachineReloadListener.getRecipeLoader().getRecipe(recipeName) != null, "fixture loads");
            // Window id 35 is reused by every editor menu here; save takes the id from whatever
            // menu the player holds.
            MenuMachineEditor menu = new MenuMachineEditor(35, player.m_150109_(), PktMachineEditorRequest.snapshot());
            player.f_36096_ = menu;
            ArrayList<Integer> editable = new ArrayList<>();
            // The snapshot must flag exactly the supported rows as editable, and those indexes are
            // collected for the save loop: 0–5 always, plus 11 when gas is present.
            for (int i = 0; i < requirements.size(); i++) {
                boolean supported = i < 6 || i == 11; // the first six one-shot inputs and the optional one-shot gas row.
                require(requirement(snapshot(menu, recipeName), i)
                        .get("editableTrigger").getAsBoolean() == supported,
                        "only supported one-shot inputs enabled");
                if (supported) editable.add(i);
            }

            String beforeChecks = Files.readString(file);
            // merge returns a new object and leaves coal without triggerTime, and nothing on disk
            // changes, so building a draft alone never saves.
            JsonObject cancelled = RequirementTriggerEditor.merge(coal, 4, 2, 40);
            require(!coal.has("triggerTime") && cancelled.get("triggerTime").getAsInt() == 4
                    && Files.readString(file).equals(beforeChecks), "cancelled independent draft never writes");
            // Tick -1 means the triggerTime key is omitted and 0 is an explicit zero. Flag 2 means
            // repeatable, 1 means explicit false and 0 means the key is omitted. All nine
            // combinations are applied to every editable row.
            for (int tick : List.of(4, 0, -1)) {
                for (int flag : List.of(2, 1, 0)) {
                    for (int index : editable) {
                        // The file is re-read before each save because the expected result is one
                        // row of the previous file replaced by merge's output, with all other
                        // bytes preserved.
                        JsonObject lastSaved = read(file);
                        save(player, new PktMachineEditorRequirementTrigger(recipeName, index, tick, flag), true);
                        JsonObject expected = lastSaved.deepCopy();
                        JsonObject mutated = RequirementTriggerEditor.merge(
                                requirement(lastSaved, index), tick, flag, 40);
                        expected.getAsJsonArray("requirements").set(index, mutated);
                        require(read(file).equals(expected),
                                "only two trigger fields changed; NBT/selectors/batch/other rows preserved");
                        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(recipeName);
                        Requirement converted = recipe.requirements().get(index);
                        // The loaded requirement sees the omitted tick as 0: tick -1 gives
                        // triggerTime max(0, -1) = 0, and only flag 2 makes it repeatable.
                        require(converted.getTriggerTime() == Math.max(0, tick)
                                && converted.isTriggerRepeatable() == (flag == 2), "reload applies both trigger fields");
                        // An encode/decode round trip must carry both trigger fields into the
                        // runtime copy.
                        Requirement transported = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()))
                                .requirements().get(index);
                        require(transported.getTriggerTime() == converted.getTriggerTime()
                                && transported.isTriggerRepeatable() == converted.isTriggerRepeatable(), "runtime codec preserves triggers");
                        JsonObject shown = requirement(snapshot(menu, recipeName), index);
                        // The snapshot must keep omitted and explicit values apart, for example
                        // tick 0 keeps the key while tick -1 drops it, even though both load as 0.
                        require(shown.has("triggerTime") == (tick != -1) && shown.has("triggerRepeatable") == (flag != 0), "editor distinguishes omitted and explicit zero/false");
                        // Scaling by 1 with multiply yields a copy, and that copy must still carry
                        // the trigger fields.
                        Requirement scaled = converted.scaled(1F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
                        require(scaled.getTriggerTime() == converted.getTriggerTime()
                                && scaled.isTriggerRepeatable() == converted.isTriggerRepeatable(), "modifier copies preserve triggers");
                    }
                }
            }
            // Exercise runtime at editor-saved rather than constructor-only state.
            save(player, new PktMachineEditorRequirementTrigger(recipeName, 1, 4, 1), true);
            // Row 1 is left at tick 4, not repeatable, so both runtime checks read a recipe
            // produced by a real editor save.
            checkRuntime(level, origin, MachineReloadListener.getRecipeLoader().getRecipe(recipeName));
            // The lifecycle blocks sit five blocks along z from origin so they do not overlap the
            // runtime check's blocks.
            checkLifecycle(level, origin.m_7918_(0, 0, 5),
                    MachineReloadListener.getRecipeLoader().getRecipe(recipeName));
            beforeChecks = Files.readString(file);

            // Out-of-range indexes, indexes 6–10 (unsupported rows) and size() must all fail.
            for (int index : List.of(-1, 6, 7, 8, 9, 10, requirements.size(), 512)) {
                save(player, new PktMachineEditorRequirementTrigger(recipeName, index, 4, 2), false);
            }
            // With gas present, row 12 is the per-tick gas row and must be rejected like the other
            // per-tick rows.
            if (requirements.size() > 11) {
                save(player, new PktMachineEditorRequirementTrigger(recipeName, 12, 4, 2), false);
            }
            // For this 40-tick recipe, ticks below -1 or at or above 40 must be rejected, while 4,
            // 0 and -1 were accepted above.
            for (int tick : List.of(-2, 40, 41, Integer.MAX_VALUE)) {
                save(player, new PktMachineEditorRequirementTrigger(recipeName, 1, tick, 0), false);
            }
            // Only 0, 1 and 2 are valid repeat flags.
            for (int repeatable : List.of(-1, 3)) {
                save(player, new PktMachineEditorRequirementTrigger(recipeName, 1, 4, repeatable), false);
            }
            // The file is compared byte-for-byte with the copy taken after the runtime checks, so
            // none of the rejected saves above may write anything.
            require(Files.readString(file).equals(beforeChecks), "invalid bounds and unsupported requirements cannot write");

            // The revision is taken from the snapshot before the next successful save. After that
            // save the snapshot changes, so this request no longer matches.
            PktMachineEditorRequest stale = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                    EditorSaveState.revision(menu.snapshot()),
                    new PktMachineEditorRequirementTrigger(recipeName, 1, 3, 1));
            save(player, new PktMachineEditorRequirementTrigger(recipeName, 1, 2, 2), true);
            require(!PktMachineEditorRequest.process(player, stale).result().success(), "stale revision rejected");

            // The file is edited on disk without a reload, so the editor's snapshot is now behind
            // the file and the next save must fail and leave the file as written.
            JsonObject edited = read(file);
            edited.addProperty("authorNote", "external edit");
            Files.writeString(file, edited.toString());
            save(player, new PktMachineEditorRequirementTrigger(recipeName, 1, 3, 1), false);
            require(read(file).equals(edited), "external full-source edit preserved");

            // The reload first syncs the menu with the external edit, so the shared-machine save
            // below has a current revision.
            reload(menu);
            JsonObject shared = read(file);
            JsonArray machines = new JsonArray();
            machines.add(recipeName);
            machines.add(siblingName);
            // With two machine names, the reload creates recipes suffixed _sub_0 and _sub_1 from
            // the one file, and editing either one writes that file.
            shared.add("machine", machines);
            Files.writeString(file, shared.toString());
            reload(menu);
            // The edit goes through _sub_0, and the check reads _sub_1 to show both variants
            // reload from the same rewritten source.
            save(player, new PktMachineEditorRequirementTrigger(recipeName + "_sub_0", 1, 5, 2), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(recipeName + "_sub_1")
                    .requirements().get(1).getTriggerTime() == 5, "shared machine variants update together");

            beforeChecks = Files.readString(file);
            // Picks any loaded recipe that isn't source-editable. orElseThrow fails the run if
            // none exists.
            String protectedRecipe = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                    .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name))
                    .findFirst().orElseThrow();
            save(player, new PktMachineEditorRequirementTrigger(protectedRecipe, 0, 2, 1), false);
            class DeniedEditorPlayer extends FakePlayer {
                DeniedEditorPlayer(ServerLevel world, GameProfile name) { super(world, name); }
                @Override
                public boolean m_20310_(int permissionLevel) { return false; }
            }
            DeniedEditorPlayer denied = new DeniedEditorPlayer(
                    level, new GameProfile(UUID.randomUUID(), "TriggerDenied"));
            // The denied player gets its own editor menu built from the current snapshot, so only
            // the permission result can cause the failure.
            denied.f_36096_ = new MenuMachineEditor(35, denied.m_150109_(), menu.snapshot());
            save(denied, new PktMachineEditorRequirementTrigger(recipeName + "_sub_0", 1, 2, 1), false);
            // With the original menu back, a request for window 35 with an empty revision must
            // fail because that window isn't open.
            player.f_36096_ = originalMenu;
            require(!PktMachineEditorRequest.process(player,
                    new PktMachineEditorRequest(35, UUID.randomUUID(), "",
                    new PktMachineEditorRequirementTrigger(recipeName + "_sub_0", 1, 2, 1)))
                    .result().success(), "closed window rejected");
            require(Files.readString(file).equals(beforeChecks), "permission/window/read-only failures preserve file");
            Modularmachinery.LOG.info("[MMCE][requirement-trigger-editor-regression] PASS: wire/atomic two-field save/reload/default-vs-explicit/editor+runtime codec, real ordinary+factory startup/pause/resume/persistent ledgers and delayed item/fluid payments, batch shortfall without partial payment, re-entry/repeat/retry/scaled ticks, PerTick exclusion, NBT/selectors/batch/metadata preservation, optional gas, shared variants and invalid/stale/external/permission/window/read-only rejection; UI needs client verification");
        } finally {
            // Restores the menu before the files are deleted and reloaded, so the fake player
            // doesn't keep the editor menu if a check failed.
            player.f_36096_ = originalMenu;
            for (Path path : List.of(file, machineFile, siblingFile)) Files.deleteIfExists(path);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Calls processTriggeredInputs through pay, with no ticker, against a real item bus and fluid
     * hatch. It reads the recipe as run left it: row 1 at tick 4 and not repeatable, 2 items per
     * copy, and 4 copies, so each payment takes 8.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, MachineRecipe recipe) {
        List<BlockVariantComponent> blocks = List.of(
                (BlockVariantComponent) RegistryBlocks.itemInputBus.get(),
                (BlockVariantComponent) RegistryBlocks.fluidInputHatch.get());
        BlockPos[] positions = new BlockPos[2];
        BlockState[] originalStates = new BlockState[2];
        CompoundTag[] originalData = new CompoundTag[2];
        try {
            MachinePattern pattern = new MachinePattern();
            for (int index = 0; index < 2; index++) {
                // Bus and hatch go at offsets 1 and 2; the state and block data are captured first
                // so finally can put the world back.
                positions[index] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, index + 1, 0, 0);
                originalStates[index] = level.m_8055_(positions[index]);
                originalData[index] = BlockDataSnapshot.take(level, positions[index]);
                level.m_7731_(positions[index], blocks.get(index).m_49966_(), 3);
                pattern.addPart(new MachinePattern.Part(index + 1, 0, 0, "minecraft:air"));
            }
            DynamicMachine machine = new DynamicMachine("trigger_runtime", "Triggers", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            IItemHandlerModifiable items = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[0])).getInventory();
            TileFluidTank fluid = (TileFluidTank) level.m_7702_(positions[1]);
            TileController ordinary = new TileController(origin, ((BlockController) RegistryBlocks.blockController.get()).m_49966_());
            TileFactoryController factoryController = new TileFactoryController(origin,
                    ((BlockFactoryController) RegistryBlocks.blockFactoryController.get()).m_49966_());
            // Pass false uses the ordinary controller's trigger ledger and pass true uses a fresh
            // factory thread's. The same item sequence must give the same result with both.
            for (boolean mode : List.of(false, true)) {
                FactoryRecipeThread factoryThread = new FactoryRecipeThread(factoryController);
                ordinary.clearTriggeredRequirements();
                // The predicate and consumer are the ledger pay reads and writes, indexed by the
                // row's position in the one-row recipe, so index 0 here.
                IntPredicate triggered = mode ? factoryThread::hasTriggeredRequirement : ordinary::hasTriggeredRequirement;
                IntConsumer mark = mode ? factoryThread::markTriggeredRequirement : ordinary::markTriggeredRequirement;
                // The codec round trip gives this pass its own requirement, so
                // setTriggerRepeatable below does not change the loaded recipe or the next pass.
                Requirement item = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of())).requirements().get(1);
                MachineRecipe oneRequirement = single(List.of(item));
                RecipeCraftingContext itemContext = new RecipeCraftingContext(oneRequirement);
                // Every slot is emptied so the only supply is what each step puts in slot 0.
                for (int slot = 0; slot < items.getSlots(); slot++) items.setStackInSlot(slot, ItemStack.f_41583_);
                // Supply can arrive after the machine already exists; never check only at start.
                require(itemContext.canStart(context), "delayed input may be supplied after startup");
                // At tick 3, one before the trigger at 4, nothing is charged and index 0 stays
                // unmarked.
                require(pay(itemContext, context, 4, 3, triggered, mark) == null && !triggered.test(0), "no early payment");
                // 5 items are less than the 8 needed for 4 copies of 2, so the whole batch must
                // wait.
                items.setStackInSlot(0, new ItemStack(Items.f_42416_, 5));
                require(pay(itemContext, context, 4, 4, triggered, mark) != null
                        && items.getStackInSlot(0).m_41613_() == 5 && !triggered.test(0),
                        "insufficient whole batch waits without partial extraction or marking");
                // With 32 items, tick 4 takes exactly 8, leaving 24, and marks index 0.
                items.setStackInSlot(0, new ItemStack(Items.f_42416_, 32));
                require(pay(itemContext, context, 4, 4, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 24 && triggered.test(0), "supply restored pays full batch at trigger");
                // The ledger already has index 0, so running tick 4 again charges nothing.
                require(pay(itemContext, context, 4, 4, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 24, "nonrepeat does not pay again at held tick");
                // Going back to tick 3 and then to tick 4 must not charge again, because the mark
                // is only reset by clearTriggeredRequirements.
                require(pay(itemContext, context, 4, 3, triggered, mark) == null
                        && pay(itemContext, context, 4, 4, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 24, "nonrepeat survives rewind and re-entry");
                // Once repeatable, each arrival at tick 4 charges again: 24 − 8 = 16.
                item.setTriggerRepeatable(true);
                require(pay(itemContext, context, 4, 4, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 16, "repeat permits re-entry at same tick");
                // Tick 5 isn't the trigger tick, so a repeatable row charges nothing after it.
                require(pay(itemContext, context, 4, 5, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 16, "repeat is not an interval");

                // A duration multiplier of 2 moves the trigger from tick 4 to tick 8 for this
                // context only.
                RecipeCraftingContext scaledContext = RecipeCraftingContext.withModifiers(oneRequirement, List.of(
                        new RecipeModifier("modularmachinery:duration", null, 2F, RecipeModifier.OPERATION_MULTIPLY, false)));
                require(scaledContext.triggerTime(scaledContext.getRequirements().get(0)) == 8, "duration modifier scales trigger tick");
                // The scaled row ignores tick 4 and pays at tick 8: 16 − 8 = 8.
                require(pay(scaledContext, context, 4, 4, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 16, "unscaled tick does not trigger");
                require(pay(scaledContext, context, 4, 8, triggered, mark) == null
                        && items.getStackInSlot(0).m_41613_() == 8, "scaled tick pays batch");
            }
            // From here on, the loaded recipe's own rows are changed in place; the finally block
            // in run reloads them from disk.
            Requirement item = recipe.requirements().get(1);
            Requirement fluidRequirement = recipe.requirements().get(2);
            item.setTriggerTime(4);
            item.setTriggerRepeatable(false);
            fluidRequirement.setTriggerTime(4);
            ordinary.clearTriggeredRequirements();
            items.setStackInSlot(0, new ItemStack(Items.f_42416_, 32));
            fluid.getTank().setFluid(FluidStack.EMPTY);
            // Item row is index 0 and fluid row index 1. With the tank empty, the item batch is
            // charged (32 → 24) and marked, while the fluid row fails and stays unmarked, so pay
            // returns a message.
            RecipeCraftingContext both = new RecipeCraftingContext(single(List.of(item, fluidRequirement)));
            require(pay(both, context, 4, 4, ordinary::hasTriggeredRequirement, ordinary::markTriggeredRequirement) != null
                    && items.getStackInSlot(0).m_41613_() == 24
                    && ordinary.hasTriggeredRequirement(0) && !ordinary.hasTriggeredRequirement(1),
                    "failed later row preserves successful earlier payment");
            // With 1000 mB available, the retry charges only the unmarked fluid row, 4 copies of
            // 100 = 400, leaving 600, and the items stay at 24.
            fluid.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000));
            require(pay(both, context, 4, 4, ordinary::hasTriggeredRequirement, ordinary::markTriggeredRequirement) == null
                    && items.getStackInSlot(0).m_41613_() == 24 && fluid.getTank().getFluidAmount() == 600,
                    "retry pays only missing fluid row");

            // Row 8 is the per-tick fluid row. Giving it a trigger tick must still keep it off the
            // one-shot path, so mark throws if it is ever called and the tank must be unchanged.
            Requirement continuous = recipe.requirements().get(8);
            continuous.setTriggerTime(4);
            RecipeCraftingContext continuousContext = new RecipeCraftingContext(single(List.of(continuous)));
            int beforeContinuous = fluid.getTank().getFluidAmount();
            require(pay(continuousContext, context, 4, 4, tick -> false, index -> { throw new AssertionError("PerTick marked as delayed"); }) == null
                    && fluid.getTank().getFluidAmount() == beforeContinuous,
                    "PerTick is never charged through one-shot trigger path");
        } finally {
            // A null state means setup failed before that position was captured, so there is
            // nothing to restore there.
            for (int index = 0; index < originalStates.length; index++) {
                if (originalStates[index] != null) {
                    BlockDataSnapshot.restore(level, positions[index], originalStates[index], originalData[index]);
                }
            }
        }
    }

    /**
     * Drives the real start and tick methods of the ordinary and factory tickers, reached by
     * reflection. It checks that a delayed input is charged only when progress reaches the trigger
     * tick, holds progress while the input is missing, and is not charged again after a save/load
     * or a rewind.
     */
    private static void checkLifecycle(ServerLevel level, BlockPos origin, MachineRecipe base) throws Exception {
        Block[] blocks = {
                RegistryBlocks.blockController.get(),
                RegistryBlocks.itemInputBus.get(),
                RegistryBlocks.blockFactoryController.get(),
        };
        BlockPos[] positions = new BlockPos[blocks.length];
        BlockState[] states = new BlockState[blocks.length];
        CompoundTag[] data = new CompoundTag[blocks.length];
        try {
            for (int index = 0; index < blocks.length; index++) {
                // Offset 0 is origin itself, since the ordinary controller is later read back from
                // origin. The bus is at 1 and the factory controller at 2.
                positions[index] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, index, 0, 0);
                states[index] = level.m_8055_(positions[index]);
                data[index] = BlockDataSnapshot.take(level, positions[index]);
                level.m_7731_(positions[index], blocks[index].m_49966_(), 3);
            }
            MachinePattern pattern = new MachinePattern();
            pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine("trigger_runtime", "Trigger lifecycle", pattern);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            IItemHandlerModifiable items = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[1]))
                    .getInventory();
            // The tiles come from the placed blocks rather than new instances, so start and tick
            // run against world state.
            TileController ordinary = (TileController) level.m_7702_(origin);
            TileFactoryController factory = (TileFactoryController) level.m_7702_(positions[2]);
            factory.setFactoryCeiling(1, 1);

            // The four methods are private, so setAccessible is needed before invoke; the null
            // receiver means each one is static.
            Method ordinaryStart = MachineTicker.class.getDeclaredMethod(
                    "tryStart", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            ordinaryStart.setAccessible(true);
            Method ordinaryTick = MachineTicker.class.getDeclaredMethod(
                    "advance", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            ordinaryTick.setAccessible(true);
            Method factoryStart = FactoryTicker.class.getDeclaredMethod(
                    "startOneRecipe", TileFactoryController.class, DynamicMachine.class,
                    MachineContext.class, List.class);
            factoryStart.setAccessible(true);
            Method factoryTick = FactoryTicker.class.getDeclaredMethod(
                    "tickThread", FactoryRecipeThread.class, TileFactoryController.class,
                    DynamicMachine.class, MachineContext.class, List.class);
            factoryTick.setAccessible(true);
            for (boolean factory2 : List.of(false, true)) {
                // Each pass decodes a fresh copy of row 1 (tick 4, not repeatable, amount 2) and
                // runs it as a 40-tick recipe with one copy, so a payment takes 2.
                Requirement item = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(base, Map.of()))
                        .requirements().get(1);
                MachineRecipe recipe = single(List.of(item));
                RecipeCraftingContext runtime = new RecipeCraftingContext(recipe);
                for (int slot = 0; slot < items.getSlots(); slot++) items.setStackInSlot(slot, ItemStack.f_41583_);
                FactoryRecipeThread thread = null;
                // The factory start picks its own thread, so the test takes the first thread with
                // an active recipe and fails if there is none.
                if (factory2) {
                    factoryStart.invoke(null, factory, machine, context, List.of(recipe));
                    thread = factory.getFactoryRecipeThreadList().stream()
                            .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                } else {
                    ordinaryStart.invoke(null, ordinary, context, List.of(recipe), runtime);
                    require(ordinary.hasActiveRecipe(), "ordinary starts before delayed supplies arrive");
                }
                // Supply arrives only after the start; 8 items and four ticks take progress from 0
                // to 4 without any charge.
                items.setStackInSlot(0, new ItemStack(Items.f_42416_, 8));
                if (factory2) {
                    for (int i = 0; i < 4; i++) {
                        factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe));
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        ordinaryTick.invoke(null, ordinary, context, List.of(recipe), runtime);
                    }
                }
                require(items.getStackInSlot(0).m_41613_() == 8
                        && (factory2 ? thread.getRecipeTicks() : ordinary.getRecipeTicks()) == 4,
                        "full tick path waits until trigger before payment");
                // With the slot empty at tick 4, the next tick must not advance progress and must
                // leave a blocked reason or status message.
                items.setStackInSlot(0, ItemStack.f_41583_);
                if (factory2) {
                    factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe));
                } else {
                    ordinaryTick.invoke(null, ordinary, context, List.of(recipe), runtime);
                }
                require((factory2 ? thread.getRecipeTicks() : ordinary.getRecipeTicks()) == 4
                        && (factory2 ? thread.getBlockedReason() : ordinary.getStatusMessage()) != null,
                        "missing delayed input holds actual progress and reports reason");
                // Once the slot is refilled, one tick pays 2 (8 → 6) and advances progress to 5.
                items.setStackInSlot(0, new ItemStack(Items.f_42416_, 8));
                if (factory2) {
                    factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe));
                } else {
                    ordinaryTick.invoke(null, ordinary, context, List.of(recipe), runtime);
                }
                require(items.getStackInSlot(0).m_41613_() == 6
                        && (factory2 ? thread.getRecipeTicks() : ordinary.getRecipeTicks()) == 5,
                        "actual run resumes and pays exactly once");

                if (factory2) {
                    // The factory thread is serialized and deserialized, and the copy must still
                    // have index 0 marked. It is then rewound and ticked to show the restored
                    // ledger blocks a second charge.
                    FactoryRecipeThread loaded = FactoryRecipeThread.deserialize(thread.serialize(), factory);
                    require(loaded != null && loaded.hasTriggeredRequirement(0),
                            "factory trigger ledger persists across save/load");
                    loaded.rewindRecipeTick();
                    factoryTick.invoke(null, loaded, factory, machine, context, List.of(recipe));
                } else {
                    // A fresh controller loads ordinary's saved data to check the ledger survives.
                    // The rewind and tick that follow use the original controller.
                    TileController loaded = new TileController(origin, ordinary.m_58900_());
                    loaded.m_142466_(ordinary.m_187482_());
                    require(loaded.hasTriggeredRequirement(0),
                            "ordinary trigger ledger persists across save/load");
                    ordinary.rewindRecipeTick();
                    ordinaryTick.invoke(null, ordinary, context, List.of(recipe), runtime);
                }
                require(items.getStackInSlot(0).m_41613_() == 6,
                        "rewinding after payment never duplicates a nonrepeat charge");

                // Each pass abandons its recipe so the next pass starts with no active recipe.
                if (factory2) {
                    factory.abandonAllRecipes();
                } else {
                    ordinary.abandonRecipe();
                }
            }
        } finally {
            for (int index = 0; index < states.length; index++) {
                if (states[index] != null) {
                    BlockDataSnapshot.restore(level, positions[index], states[index], data[index]);
                }
            }
        }
    }

    /**
     * Returns null when every row due at this tick is paid or skipped, and otherwise a failure
     * message. triggered and mark are the ledger used to skip rows already paid.
     */
    private static String pay(RecipeCraftingContext context, MachineContext machineContext, int copies,
                              int tick, IntPredicate triggered, IntConsumer mark) {
        return MachineTicker.processTriggeredInputs(context.getRequirements(), context, machineContext,
                copies, tick, triggered, mark);
    }

    /**
     * Builds a throwaway 40-tick recipe named trigger_runtime around the given rows, so row
     * indexes match positions in the list.
     */
    private static MachineRecipe single(List<Requirement> requirements) {
        return new MachineRecipe("trigger_runtime", "trigger_runtime", 40, requirements,
                null, false, -1, "");
    }

    /**
     * Works for both file JSON and snapshot entries because both keep rows under requirements.
     */
    private static JsonObject requirement(JsonObject snapshot, int index) {
        return snapshot.getAsJsonArray("requirements").get(index).getAsJsonObject();
    }

    private static JsonObject read(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    /**
     * Refreshes the menu after a reload, because save takes its revision from menu.snapshot(); a
     * stale menu would make valid saves fail.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Searches every machine's recipes list for an exact name match, so variant names such as
     * _sub_0 must be given in full.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String recipeName) {
        JsonObject root = JsonParser.parseString(menu.snapshot()).getAsJsonObject();
        for (JsonElement machine : root.getAsJsonArray("machines")) {
            for (JsonElement entry : machine.getAsJsonObject().getAsJsonArray("recipes")) {
                JsonObject recipe = entry.getAsJsonObject();
                if (recipeName.equals(recipe.get("name").getAsString())) return recipe;
            }
        }
        throw new AssertionError("Missing trigger-editor snapshot");
    }

    /**
     * Writes the request into a byte buffer and decodes it before processing, so every save also
     * checks the network encoding.
     */
    private static void save(FakePlayer player, Object mutation, boolean expectedSuccess) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The revision comes from the player's current menu snapshot, so each save is valid
            // only if that menu matches server state.
            PktMachineEditorRequest.encode(new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                    EditorSaveState.revision(menu.snapshot()), mutation), buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expectedSuccess, "save: " + reply.result().message());
            if (expectedSuccess) {
                // On success the menu must already hold the fresh global snapshot, which shows the
                // reload ran before the reply was built.
                require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "authoritative reload precedes confirmation");
            }
        } finally {
            // The pooled-free heap buffer is still reference-counted, so it is released even when
            // a check throws.
            buffer.release();
        }
    }

    /**
     * All checks share this prefix so failures can be traced to this suite in the log.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Requirement trigger editor: " + message);
    }
}
