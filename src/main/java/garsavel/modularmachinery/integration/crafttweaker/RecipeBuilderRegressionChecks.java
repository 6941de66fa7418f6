/*
 * Exercises the CraftTweaker recipe integration against a live server level and throws
 * AssertionError on the first failed expectation. run first builds a recipe through the builder
 * chain and checks its decoded snapshot. When the scripted fixture recipe is installed, run also
 * places a controller and three component blocks at four positions derived from origin, drives one
 * batch of that recipe, restores the blocks, and replays the server scripts through repeat, edit,
 * empty and client cases. checkFactoryScripts repeats that replay cycle for the core thread
 * fixture. Fixture script files are rewritten during the checks and written back in finally
 * blocks, followed by another replay so the installed recipes match the restored files again.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.fluid.IFluidStack;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRun;
import com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration;
import com.blamejared.crafttweaker.impl.script.ScriptReloadListener;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.ScriptRecipeRegistry;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

import org.openzen.zencode.shared.LiteralSourceFile;

public final class RecipeBuilderRegressionChecks {
    private RecipeBuilderRegressionChecks() {}

    /**
     * Throws AssertionError from require on a failed check, and Exception when a reflective call
     * or script run fails. The live machine and reload checks are skipped when mmce_fixture.zs is
     * absent and no fixture recipe is installed. The factory checks are skipped when
     * mmce_core_threads.zs is absent.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The stack carries a tag, so the later matches(coal) check proves that the input
        // requirement kept the item NBT and not just the item and its count of 3.
        ItemStack coal = new ItemStack(Items.f_42413_, 3);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("quality", 3);
        coal.m_41751_(tag);

        // Each modifier call applies to the requirement added just before it.
        // setParallelizeUnaffected applies to the item input, and setChance and
        // setIgnoreOutputCheck apply to the item output; the checks on requirements 0 and 1 verify
        // that scope. The first require expects the true argument to come back as
        // cancelOnPerTickFailure, and expects the namespace prefix to be dropped from the registry
        // name.
        RecipePrimer builder = RecipeBuilder.newBuilder(
                        "modularmachinery:ct_builder_regression", "alloy_furnace", 2, -20, true)
                .addItemInput(IItemStack.of(coal))
                .setParallelizeUnaffected(true)
                .addItemOutput(IItemStack.of(new ItemStack(Items.f_42415_, 128)))
                .setChance(0.25F)
                .setIgnoreOutputCheck(true)
                .addFluidPerTickInput(IFluidStack.of(Fluids.f_76193_, 100L))
                .setMaxThreads(1)
                .setThreadName("core")
                .addRecipeTooltip("jei.modularmachinery.regression")
                .setParallelized(false)
                .setLoadJEI(false);

        // The snapshot is taken before the following mutations, so the decoded recipe must still
        // report maxThreads 1 and a null selector tag on requirement 2. If the snapshot shared
        // state with the builder, those checks would see 5 and "last_rate".
        JsonObject snapshot = builder.snapshot();
        builder.setMaxThreads(5).setTag("last_rate");

        MachineRecipe recipe = RecipeSnapshotCodec.decode(snapshot);
        require(recipe.registryName().equals("ct_builder_regression")
                        && recipe.maxThreads() == 1
                        && recipe.priority() == -20
                        && recipe.cancelOnPerTickFailure()
                        && !recipe.parallelized()
                        && !recipe.loadJEI()
                        && recipe.tooltips().equals(List.of("jei.modularmachinery.regression")),
                "builder flags/name/metadata snapshot wrong");

        // The pattern binding sits inside the condition. If the element is not a RequirementItem,
        // the whole condition is false and require fails instead of a ClassCastException being
        // thrown.
        require(recipe.requirements().get(0) instanceof RequirementItem input
                        && input.isParallelizeUnaffected()
                        && input.matches(coal),
                "builder lost item NBT or parallel exemption");
        require(recipe.requirements().get(1) instanceof RequirementItem output
                        && output.getAmount() == 128
                        && output.getChance() == 0.25F
                        && !output.isParallelizeUnaffected()
                        && output.isIgnoreOutputCheck(),
                "builder modifier/ignore-output flag affected wrong requirement");
        // Requirement 2 is the per-tick fluid input, which was the latest requirement when setTag
        // ran.
        require(((Requirement) recipe.requirements().get(2)).getSelectorTag() == null,
                "built declaration changed after builder mutation");

        // The builder must throw IllegalArgumentException when a chance is set on a per-tick
        // input. If setChance returns normally, the flag stays false and require fails.
        boolean rejectedChance = false;
        try {
            builder.setChance(0.5F);
        } catch (IllegalArgumentException expected) {
            rejectedChance = true;
        }
        require(rejectedChance, "continuous rate accepted chance silently");

        // Having the fixture file but no installed recipe counts as a failure. Having neither file
        // nor recipe skips everything down to the factory checks.
        MachineRecipe scripted = MachineReloadListener.getRecipeLoader().getRecipe("mmce_ct_fixture");
        Path fixture = CraftTweakerAPI.getScriptsDirectory().resolve("mmce_fixture.zs");
        if (Files.exists(fixture)) {
            require(scripted != null, "fixture compiled but recipe was not installed");
        }
        if (scripted != null) {
            // The script supplies a time of 2, a priority of -20 and three requirements. The casts
            // below assume that the first two requirements are item requirements.
            require(scripted.recipeTime() == 2 && scripted.priority() == -20
                            && scripted.requirements().size() == 3,
                    "compiled script registered unexpected recipe data");
            require(((RequirementItem) scripted.requirements().get(0)).getAmount() == 3
                            && ((RequirementItem) scripted.requirements().get(1)).getAmount() == 2,
                    "ZenCode item amount conversion lost counts");

            Block controllerBlock = RegistryBlocks.blockController.get();
            Block inputBlock = RegistryBlocks.itemInputBus.get();
            Block outputBlock = RegistryBlocks.itemOutputBus.get();
            Block energyBlock = RegistryBlocks.energyInputHatch.get();
            Block[] blocks = new Block[] { controllerBlock, inputBlock, outputBlock, energyBlock };
            BlockState[] originalStates = new BlockState[blocks.length];
            CompoundTag[] originalData = new CompoundTag[blocks.length];
            BlockPos[] positions = new BlockPos[blocks.length];
            // Original states are read before any write, so the finally block can put back exactly
            // what was there.
            for (int i = 0; i < blocks.length; i++) {
                positions[i] = origin.m_7918_(i, 0, 0);
                originalStates[i] = level.m_8055_(positions[i]);
            }
            try {
                for (int i = 0; i < blocks.length; i++) {
                    // Block data is captured for each position just before that position is
                    // overwritten, so restore receives the data that existed before the check.
                    originalData[i] = BlockDataSnapshot.take(level, positions[i]);
                    level.m_7731_(positions[i], blocks[i].m_49966_(), 3);
                }
                MachinePattern pattern = new MachinePattern();
                DynamicMachine machine = new DynamicMachine("alloy_furnace", "CT test", pattern);
                MachineContext context = new MachineContext(level, origin, Direction.NORTH,
                        machine, new MachineVariables(), pattern);
                // The pattern is empty, so the context's component positions are set explicitly to
                // the input bus, output bus and energy hatch positions.
                context.overrideComponentPositions(List.of(positions[1], positions[2], positions[3]));

                TileItemBus inputBus = (TileItemBus) level.m_7702_(positions[1]);
                IItemHandlerModifiable input = (IItemHandlerModifiable) inputBus.getInventory();
                IItemHandler output = ((TileItemBus) level.m_7702_(positions[2])).getInventory();
                // Worked count: slot 0 holds 12 items. consumeInputs with a count of 2 against the
                // 3-item input leaves 12 − 2×3 = 6, which the next check asserts.
                input.setStackInSlot(0, new ItemStack(Items.f_42410_, 12));
                TileEnergyHatch energy = (TileEnergyHatch) level.m_7702_(positions[3]);
                energy.getEnergyStorage().receiveEnergy(1000, false);

                TileController controller = (TileController) level.m_7702_(origin);
                require(MachineTicker.consumeInputs(scripted.requirements(), context, 2),
                        "scripted input did not execute");
                require(input.getStackInSlot(0).m_41613_() == 6, "scripted batch input count wrong");
                // beginRecipe makes the controller active. The later check requires
                // hasActiveRecipe to be false, so the advance calls must carry the recipe to
                // completion.
                controller.beginRecipe(scripted.registryName(), 2, 2);
                // advance is not public, so it is fetched reflectively with its exact parameter
                // list. A changed signature makes getDeclaredMethod throw NoSuchMethodException.
                Method advance = MachineTicker.class.getDeclaredMethod(
                        "advance", TileController.class, MachineContext.class,
                        List.class, RecipeCraftingContext.class);
                advance.setAccessible(true);
                // Two calls match the scripted recipe time of 2, and each call gets a fresh
                // RecipeCraftingContext.
                for (int i = 0; i < 2; i++) {
                    advance.invoke(null, controller, context, List.of(scripted),
                            new RecipeCraftingContext(scripted));
                }
                // Worked result: 4 equals the 2-item count checked on the second requirement times
                // the 2 batches consumed above.
                require(!controller.hasActiveRecipe()
                                && output.getStackInSlot(0).m_150930_(Items.f_42415_)
                                && output.getStackInSlot(0).m_41613_() == 4,
                        "compiled script did not produce parallel results");
            } finally {
                // Runs even when a check throws, so the four positions get their original state
                // and data back before the error propagates.
                for (int i = 0; i < blocks.length; i++) {
                    BlockDataSnapshot.restore(level, positions[i], originalStates[i], originalData[i]);
                }
            }
            Modularmachinery.LOG.info("[MMCE][regression] compiled ZenCode recipe / ordinary machine batch lifecycle PASS");
            // Reached only when the fixture recipe exists, because this method reads
            // mmce_fixture.zs without first checking that it exists.
            checkScriptReload(level);
        }
        Modularmachinery.LOG.info("[MMCE][regression] CraftTweaker RecipeBuilder values/NBT/modifier scope PASS");
        checkFactoryScripts(level);
    }

    /**
     * AssertionError is an Error, so catch blocks for Exception between here and the caller do not
     * swallow it.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static void checkScriptReload(ServerLevel level) throws Exception {
        Path fixture = CraftTweakerAPI.getScriptsDirectory().resolve("mmce_fixture.zs");
        byte[] original = Files.readAllBytes(fixture);
        // The count before any replay is the baseline. Two further replays must leave it
        // unchanged, which catches declarations that accumulate on each run.
        int steadyCount = ScriptRecipeRegistry.snapshots().size();
        try {
            replayServerScripts(level);
            replayServerScripts(level);
            require(ScriptRecipeRegistry.snapshots().size() == steadyCount
                            && MachineReloadListener.getRecipeLoader()
                            .getRecipe("mmce_ct_fixture") != null,
                    "repeated CT execution lost recipes or accumulated duplicates");

            // The text replacement swaps the recipe time argument 2 for 4. If the fixture lacks
            // that exact text, the file is written back unchanged and the time-4 check fails.
            String edited = new String(original, StandardCharsets.UTF_8)
                    .replace("\"mmce_ct_fixture\", \"alloy_furnace\", 2,",
                            "\"mmce_ct_fixture\", \"alloy_furnace\", 4,");
            Files.writeString(fixture, edited);
            replayServerScripts(level);
            require(MachineReloadListener.getRecipeLoader()
                            .getRecipe("mmce_ct_fixture").recipeTime() == 4,
                    "edited script recipe did not replace its prior revision");

            // An empty file must remove the recipe entirely rather than leave the last revision
            // installed.
            Files.writeString(fixture, "");
            replayServerScripts(level);
            require(MachineReloadListener.getRecipeLoader()
                            .getRecipe("mmce_ct_fixture") == null,
                    "removed script recipe survived an empty script run");
        } finally {
            // Writes back the original bytes and replays again, so the fixture recipe is installed
            // as before for the client check and for later runs.
            Files.write(fixture, original);
            replayServerScripts(level);
        }
        // The client run uses CraftTweaker's client recipes-updated source id and a literal script
        // that declares a recipe. The server's script declarations must compare equal afterwards.
        var beforeClientReplay = ScriptRecipeRegistry.snapshots();
        ScriptRunConfiguration clientConfig = new ScriptRunConfiguration(
                "crafttweaker", CraftTweakerConstants.CLIENT_RECIPES_UPDATED_SOURCE_ID,
                ScriptRunConfiguration.RunKind.EXECUTE);
        execute(CraftTweakerAPI.getScriptRunManager().createScriptRun(
                List.of(new LiteralSourceFile("client_mmce_regression.zs",
                        "import mods.modularmachinery.RecipeBuilder;\n"
                                + "RecipeBuilder.newBuilder(\"client_only_recipe\", \"alloy_furnace\", 2).build();")),
                clientConfig));
        require(beforeClientReplay.equals(ScriptRecipeRegistry.snapshots()),
                "client script replay changed the server's script recipe declarations");
        Modularmachinery.LOG.info("[MMCE][regression] CT real runner repeat/edit/empty/client replay isolation PASS");
    }

    private static void replayServerScripts(ServerLevel level) throws Exception {
        // Drives CraftTweaker's private server reload steps to get a real script run.
        ScriptReloadListener listener = new ScriptReloadListener(
                level.m_7654_().getServerResources().f_206585_(),
                message -> {});
        // Both prepareRun and the returned object's run method are private, so each is made
        // accessible. run yields the IScriptRun that execute then starts, and listener messages
        // are discarded by the empty consumer.
        Method prepare = listener.getClass().getDeclaredMethod("prepareRun");
        prepare.setAccessible(true);
        Object scriptRun = prepare.invoke(listener);
        Method run = scriptRun.getClass().getDeclaredMethod("run");
        run.setAccessible(true);
        execute((IScriptRun) run.invoke(scriptRun));
    }

    /**
     * Wraps any Throwable, including Errors raised during script execution, into a checked
     * Exception that keeps the original as its cause.
     */
    private static void execute(IScriptRun run) throws Exception {
        try {
            run.execute();
        } catch (Throwable throwable) {
            throw new Exception("CraftTweaker test run failed", throwable);
        }
    }

    private static void checkFactoryScripts(ServerLevel level) throws Exception {
        Path fixture = CraftTweakerAPI.getScriptsDirectory().resolve("mmce_core_threads.zs");
        if (!Files.exists(fixture)) {
            return;
        }
        byte[] original = Files.readAllBytes(fixture);
        try {
            // Before any edit, the "ore" preset must list both core recipes, and two replays must
            // leave that unchanged. After addRecipe is retargeted to mmce_ct_core_b, the preset
            // must list only that recipe.
            checkFactoryDefinition("mmce_ct_core_a", true);
            replayServerScripts(level);
            replayServerScripts(level);
            checkFactoryDefinition("mmce_ct_core_a", true);

            String edited = new String(original, StandardCharsets.UTF_8)
                    .replace("addRecipe(\"mmce_ct_core_a\")", "addRecipe(\"mmce_ct_core_b\")");
            Files.writeString(fixture, edited);
            replayServerScripts(level);
            checkFactoryDefinition("mmce_ct_core_b", false);

            Files.writeString(fixture, "");
            replayServerScripts(level);
            // With an empty script, the fixture machine must have no presets and a max of 10,
            // whereas the script sets 0.
            DynamicMachine machine = MachineReloadListener.getLoader().findByName("mmce_core_fixture");
            require(machine.getCoreThreadPresets().isEmpty() && machine.getMaxThreads() == 10,
                    "empty CT core script retained presets or zero dynamic ceiling");
        } finally {
            Files.write(fixture, original);
            replayServerScripts(level);
        }
        // before is held across the client run, so the check inspects the same object the loader
        // returned earlier. presets is a copy taken first for the comparison.
        DynamicMachine before = MachineReloadListener.getLoader().findByName("mmce_core_fixture");
        LinkedHashMap<String, List<String>> presets = new LinkedHashMap<>(before.getCoreThreadPresets());
        ScriptRunConfiguration clientConfig = new ScriptRunConfiguration(
                "crafttweaker", CraftTweakerConstants.CLIENT_RECIPES_UPDATED_SOURCE_ID,
                ScriptRunConfiguration.RunKind.EXECUTE);
        execute(CraftTweakerAPI.getScriptRunManager().createScriptRun(
                List.of(new LiteralSourceFile("client_factory_regression.zs",
                        "import mods.modularmachinery.FactoryRecipeThread;\n"
                                + "import mods.modularmachinery.MachineModifier;\n"
                                + "MachineModifier.setMaxThreads(\"mmce_core_fixture\", 9);\n"
                                + "FactoryRecipeThread.createCoreThread(\"client_only\").addToMachine(\"mmce_core_fixture\");\n")),
                clientConfig));
        require(before.getMaxThreads() == 0 && before.getCoreThreadPresets().equals(presets),
                "client script replay mutated server factory settings");
        // Round-trips the loader through snapshot and fromSnapshot, and requires the scripted max
        // of 0 and the presets to survive the copy.
        DynamicMachine copied = MachineLoader.fromSnapshot(MachineReloadListener.getLoader().snapshot())
                .findByName("mmce_core_fixture");
        require(copied.getMaxThreads() == 0 && copied.getCoreThreadPresets().equals(presets),
                "definition snapshot lost scripted core settings");
        Modularmachinery.LOG.info("[MMCE][regression] CT core script compile/repeat/edit/empty/client isolation/snapshot PASS");
    }

    /**
     * Requires exactly two presets, "ore" and "empty", a max of 0, and a "double_input" permanent
     * modifier on "ore". getOrDefault with an empty map keeps a missing "ore" modifier entry from
     * throwing. The named recipe must be installed and bound to the "ore" thread.
     */
    private static void checkFactoryDefinition(String expectedRecipe, boolean expectedBefore) {
        DynamicMachine machine = MachineReloadListener.getLoader().findByName("mmce_core_fixture");
        var expectedOre = expectedBefore ? List.of("mmce_ct_core_a", "mmce_ct_core_b") : List.of("mmce_ct_core_b");
        require(machine.getMaxThreads() == 0
                        && machine.getCoreThreadPresets().size() == 2
                        && machine.getCoreThreadPresets().get("ore").equals(expectedOre)
                        && machine.getCoreThreadPresets().get("empty").isEmpty()
                        && machine.getCoreThreadPermanentModifiers().getOrDefault("ore", Map.of()).containsKey("double_input"),
                "compiled core script did not register frozen presets: max="
                        + machine.getMaxThreads() + ", presets=" + machine.getCoreThreadPresets());
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(expectedRecipe);
        require(recipe != null && recipe.threadName().equals("ore"), "compiled thread-bound recipe missing");
    }
}
