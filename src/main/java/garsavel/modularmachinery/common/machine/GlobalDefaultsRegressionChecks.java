/*
 * Runs an in-world regression check of how server config parallel defaults reach machine and
 * recipe definitions, the editor, synced snapshots and live crafting. It swaps Forge's live config
 * for an in-memory one, replaces five block positions derived from origin, and writes a temporary
 * machine and recipe JSON under a random id. For each of the four machine/recipe default
 * combinations it reloads, checks the loaded values, editor merging, snapshot rebuilds after the
 * config is flipped, and ordinary and factory crafting driven through private ticker methods.
 * Later checks cover explicit JSON, script setters, parallelism saturation and clamping of a saved
 * setting. Any failed check throws AssertionError, and the finally block puts config, files and
 * blocks back.
 */
package garsavel.modularmachinery.common.machine;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GlobalDefaultsRegressionChecks {
    private GlobalDefaultsRegressionChecks() {}

    /**
     * Replaces blocks in the given level and may throw from reflection, file I/O or any failed
     * check; the live config is captured before anything else so the finally block can always put
     * it back.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The live config sits in a private field of ForgeConfigSpec, so it is read by reflection
        // to be restored later.
        Field childField = ForgeConfigSpec.class.getDeclaredField("childConfig");
        childField.setAccessible(true);
        CommentedConfig originalConfig = (CommentedConfig) childField.get(Config.SPEC);
        CommentedConfig memoryConfig = CommentedConfig.inMemory();
        // Correcting the empty in-memory config fills every entry with its spec default, so values
        // can be read and set without touching the real config file.
        Config.SPEC.correct(memoryConfig);
        Config.SPEC.setConfig(memoryConfig);
        // set records here, once per config entry, the value it had before the first change.
        LinkedHashMap<ForgeConfigSpec.ConfigValue<?>, Object> originalValues = new LinkedHashMap<>();
        // Dashes are removed from the random UUID; the same id names both JSON files, the machine
        // and the recipe.
        String id = "global_defaults_" + UUID.randomUUID().toString().replace("-", "");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        // Order matters: index 0 is the controller at origin, 1 the factory, 2 and 3 the input and
        // output buses, 4 the parallel controller, matching the lookups below.
        Block[] blocks = new Block[] {
                RegistryBlocks.blockController.get(),
                RegistryBlocks.blockFactoryController.get(),
                RegistryBlocks.itemInputBus.get(),
                RegistryBlocks.itemOutputBus.get(),
                RegistryBlocks.parallelController.get()
        };
        // An entry stays null until its position is captured, so after an early failure the
        // finally block restores only positions that were actually replaced.
        BlockState[] originalStates = new BlockState[blocks.length];
        CompoundTag[] originalData = new CompoundTag[blocks.length];
        try {
            for (int i = 0; i < blocks.length; i++) {
                BlockPos target = origin.m_7918_(i, 0, 0);
                originalStates[i] = level.m_8055_(target);
                // Block entity data is kept and its contents emptied, so that replacing it drops
                // nothing.
                originalData[i] = BlockDataSnapshot.take(level, target);
                level.m_7731_(target, blocks[i].m_49966_(), 3);
            }
            // The machine JSON has no parallel keys, so every parallel value it loads with must
            // come from the config defaults.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            // Recipe with a duration of 2, one input item and one output item, and no parallelized
            // key.
            JsonObject recipeJson = JsonParser.parseString("""
                    {"recipeTime":2,"requirements":[
                      {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","amount":1},
                      {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","amount":1}]}
                    """).getAsJsonObject();
            // Both keys tie the recipe to the temporary machine; recipeJson is reused later for
            // the editor checks and the explicit override.
            recipeJson.addProperty("machine", id);
            recipeJson.addProperty("registryName", id);
            Files.writeString(recipeFile, recipeJson.toString());

            // These casts depend on the block placement above having created the matching block
            // entities; a ClassCastException still reaches the finally block.
            TileController controller = (TileController) level.m_7702_(origin);
            controller.setMachineName(id);
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin.m_7918_(1, 0, 0));
            factory.setMachineName(id);
            IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(origin.m_7918_(2, 0, 0))).getInventory();
            IItemHandlerModifiable output = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(origin.m_7918_(3, 0, 0))).getInventory();
            TileParallelController parallelController = (TileParallelController) level.m_7702_(origin.m_7918_(4, 0, 0));
            // Set to 4, above the MAX_MACHINE_PARALLELISM of 3 used below, so the expected batch
            // of 3 can only come from that ceiling.
            parallelController.setParallelism(4);

            // Start and tick methods are private, so they are fetched by exact signature and
            // opened; this lets the check drive crafting directly instead of waiting on world
            // ticks, and a changed signature fails here with NoSuchMethodException.
            Method machineStart = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method machineTick = MachineTicker.class.getDeclaredMethod("advance", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method factoryStart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method factoryTick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            for (Method method : List.of(machineStart, machineTick, factoryStart, factoryTick)) {
                method.setAccessible(true);
            }

            // Covers all four pairs: false/false, false/true, true/false, true/true.
            for (boolean machineDefault : List.of(false, true)) {
                for (boolean recipeDefault : List.of(false, true)) {
                    set(originalValues, "MACHINE_PARALLEL_DEFAULT", machineDefault);
                    set(originalValues, "RECIPE_PARALLEL_DEFAULT", recipeDefault);
                    set(originalValues, "MAX_MACHINE_PARALLELISM", 3);
                    set(originalValues, "FACTORY_MAX_THREADS", 2);
                    // The reload must follow the config writes so the freshly loaded definitions
                    // capture these values.
                    MachineReloadListener.reloadNow();
                    MachineLoader loader = MachineReloadListener.getLoader();
                    RecipeLoader recipeLoader = MachineReloadListener.getRecipeLoader();
                    DynamicMachine machine = loader.findByName(id);
                    MachineRecipe recipe = recipeLoader.getRecipe(id);
                    require(machine != null && recipe != null, "default fixtures load");
                    require(machine.isParallelizable() == machineDefault
                            && machine.getMaxParallelism() == 3
                            && machine.getMaxThreads() == 2
                            && recipe.parallelized() == recipeDefault,
                            "server config defaults apply to JSON: expected " + machineDefault + "/3/2/" + recipeDefault
                                    + " but got " + machine.isParallelizable() + "/" + machine.getMaxParallelism()
                                    + "/" + machine.getMaxThreads() + "/" + recipe.parallelized());

                    // A recipe built in Java without an explicit parallel flag must still take the
                    // current recipe default.
                    MachineRecipe adapted = new MachineRecipe(id, "java_default", 2, List.of(), null, false, -1, "");
                    require(adapted.parallelized() == recipeDefault, "implicit Java/adapter recipes inherit recipe policy");

                    // Reading JSON without the key yields the default, and merging those unchanged
                    // options back must not write the key, so a later change of server default
                    // still applies to this recipe.
                    RecipeOptionsEditor.Options read = RecipeOptionsEditor.read(recipeJson);
                    require(read.parallelized() == recipeDefault
                            && !RecipeOptionsEditor.merge(recipeJson, "", 2, read).has("parallelized"),
                            "unchanged save retains omitted server default");
                    // Options whose parallelized flag is the opposite of the default; merging them
                    // must write that flag explicitly.
                    RecipeOptionsEditor.Options explicit = new RecipeOptionsEditor.Options(0, false, "", -1, !recipeDefault, true, List.of());
                    require(RecipeOptionsEditor.merge(recipeJson, "", 2, explicit).get("parallelized").getAsBoolean() == !recipeDefault,
                            "explicit recipe policy can override either default");

                    JsonObject draft = JsonParser.parseString(MachineEditorSnapshot.create(loader, recipeLoader)).getAsJsonObject();
                    require(draft.get("defaultRecipeParallelized").getAsBoolean() == recipeDefault,
                            "new draft receives server policy");

                    // Snapshots are taken first, then all four config values are flipped or set to
                    // 99 and 17; loaders rebuilt from the snapshots act like a client with
                    // different config and must still report 3, 2 and the server defaults. The
                    // flipped values remain for the crafting loop below.
                    JsonObject machineSnapshot = loader.snapshot();
                    JsonArray recipeSnapshot = recipeLoader.snapshot();
                    set(originalValues, "MACHINE_PARALLEL_DEFAULT", !machineDefault);
                    set(originalValues, "RECIPE_PARALLEL_DEFAULT", !recipeDefault);
                    set(originalValues, "MAX_MACHINE_PARALLELISM", 99);
                    set(originalValues, "FACTORY_MAX_THREADS", 17);
                    MachineLoader remoteLoader = MachineLoader.fromSnapshot(machineSnapshot);
                    MachineRecipe remoteRecipe = RecipeLoader.fromSnapshot(recipeSnapshot, remoteLoader).getRecipe(id);
                    DynamicMachine remoteMachine = remoteLoader.findByName(id);
                    require(remoteMachine.isParallelizable() == machineDefault
                            && remoteMachine.getMaxParallelism() == 3
                            && remoteMachine.getMaxThreads() == 2
                            && remoteRecipe.parallelized() == recipeDefault,
                            "remote config cannot override resolved server defaults");

                    for (boolean factoryMode : List.of(false, true)) {
                        // Slot 0 of the input gets 64 items and every output slot is emptied, so
                        // the counts checked below start from known values.
                        input.setStackInSlot(0, new ItemStack(Items.f_42413_, 64));
                        for (int i = 0; i < output.getSlots(); i++) {
                            output.setStackInSlot(i, ItemStack.f_41583_);
                        }
                        // The context is rooted at the factory position in factory mode, at origin
                        // otherwise.
                        MachineContext context = new MachineContext(
                                level,
                                factoryMode ? origin.m_7918_(1, 0, 0) : origin,
                                Direction.NORTH,
                                machine,
                                new MachineVariables(),
                                machine.getPattern());
                        // Component positions are supplied directly, so the context sees both
                        // buses and the parallel controller whatever the pattern holds.
                        context.overrideComponentPositions(List.of(
                                origin.m_7918_(2, 0, 0),
                                origin.m_7918_(3, 0, 0),
                                origin.m_7918_(4, 0, 0)));
                        // Batch is 3 only when both defaults are true, capped by the maximum of 3
                        // although the controller asks for 4; e.g. machine true with recipe false
                        // gives 1.
                        int expected = machineDefault && recipeDefault ? 3 : 1;
                        FactoryRecipeThread thread = null;
                        if (factoryMode) {
                            // Ceiling uses the 2 threads and the parallelism computed for this
                            // machine and context.
                            factory.setFactoryCeiling(machine.getMaxThreads(), MachineTicker.machineParallelism(machine, context));
                            // The first start activates a thread; the second start with the same
                            // recipe must neither open another thread nor change that thread's
                            // batch.
                            factoryStart.invoke(null, factory, machine, context, List.of(recipe));
                            thread = factory.getFactoryRecipeThreadList().stream()
                                    .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                            factoryStart.invoke(null, factory, machine, context, List.of(recipe));
                            require(thread.getParallelism() == expected && factory.getActiveThreadCount() == 1,
                                    "factory keeps one recipe identity and batch");
                        } else {
                            machineStart.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                            require(controller.hasActiveRecipe() && controller.getParallelism() == expected,
                                    "ordinary startup uses captured defaults");
                        }
                        // Startup consumes the batch at once, even though the config now holds 99
                        // and flipped defaults: 64 - 3 = 61 when both defaults are true, else 63.
                        require(input.getStackInSlot(0).m_41613_() == 64 - expected, "startup pays captured batch despite config change");
                        // Three ticks against a recipe time of 2; ticks are skipped once the
                        // recipe is no longer active.
                        for (int tick = 0; tick < 3; tick++) {
                            if (factoryMode) {
                                if (thread.hasActiveRecipe()) {
                                    factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe));
                                }
                            } else if (controller.hasActiveRecipe()) {
                                machineTick.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                            }
                        }
                        // Sums the output item across every slot, since the output may be split
                        // over slots.
                        int diamonds = 0;
                        for (int i = 0; i < output.getSlots(); i++) {
                            if (output.getStackInSlot(i).m_150930_(Items.f_42415_)) {
                                diamonds += output.getStackInSlot(i).m_41613_();
                            }
                        }
                        require(diamonds == expected, "ordinary/factory finish keeps paid output count");
                    }
                }
            }

            // Second phase: explicit keys in the machine JSON and parallelized true in the recipe,
            // with both config defaults false, must win: parallelizable, max 7, internal
            // parallelism 2.
            Files.writeString(machineFile,
                    "{\"parallelizable\":true,\"parallelism\":2,\"max-parallelism\":7,\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            recipeJson.addProperty("parallelized", true);
            Files.writeString(recipeFile, recipeJson.toString());
            set(originalValues, "MACHINE_PARALLEL_DEFAULT", false);
            set(originalValues, "RECIPE_PARALLEL_DEFAULT", false);
            MachineReloadListener.reloadNow();
            DynamicMachine explicit = MachineReloadListener.getLoader().findByName(id);
            require(explicit.isParallelizable() && explicit.getMaxParallelism() == 7
                    && explicit.getInternalParallelism() == 2
                    && MachineReloadListener.getRecipeLoader().getRecipe(id).parallelized(),
                    "explicit JSON overrides defaults");

            // These setters stand for script changes on the loaded machine; a snapshot round trip
            // must carry 123, 91 and 6 across.
            explicit.setParallelizable(true);
            explicit.setMaxThreads(6);
            explicit.setInternalParallelism(123);
            explicit.setMaxParallelism(91);
            MachineLoader scriptCopy = MachineLoader.fromSnapshot(MachineReloadListener.getLoader().snapshot());
            DynamicMachine wired = scriptCopy.findByName(id);
            require(wired.getInternalParallelism() == 123
                            && wired.getMaxParallelism() == 91
                            && wired.getMaxThreads() == 6,
                    "script settings survive wire");

            // With no components, the internal value 123 exceeds the ceiling 91, so the computed
            // parallelism must be 91.
            MachineContext tier = new MachineContext(level, origin, Direction.NORTH, explicit, new MachineVariables(), explicit.getPattern());
            tier.overrideComponentPositions(List.of());
            require(MachineTicker.machineParallelism(explicit, tier) == 91, "base alone obeys explicit ceiling");
            // Internal MAX_VALUE - 1 plus any positive contribution from the parallel controller
            // would pass the int range; the result must stop at MAX_VALUE instead of wrapping
            // negative.
            explicit.setInternalParallelism(Integer.MAX_VALUE - 1);
            explicit.setMaxParallelism(Integer.MAX_VALUE);
            tier.overrideComponentPositions(List.of(parallelController.m_58899_()));
            require(MachineTicker.machineParallelism(explicit, tier) == Integer.MAX_VALUE,
                    "batch addition saturates without int overflow");
            // Takes the controller's tag, writes MAX_VALUE under parallelism and feeds it back;
            // the loaded value must be clamped to the controller's own maximum.
            CompoundTag settings = parallelController.m_187482_();
            settings.m_128405_("parallelism", Integer.MAX_VALUE);
            parallelController.m_142466_(settings);
            require(parallelController.getParallelism() == parallelController.getMaxParallelism(),
                    "saved parallel setting honors current tier ceiling");

            // Logged only when every check above has passed.
            Modularmachinery.LOG.info("[MMCE][global-defaults-regression] PASS: config/explicit JSON/Java defaults, opposite-client sync, editor preservation, ordinary+factory paid IO, distinct recipe identity, batch ceiling/overflow and saved tier clamp");
        } finally {
            // Config goes back first, and the files are deleted before reloading so the reloaded
            // loaders no longer hold the temporary id; blocks are then restored where they were
            // captured.
            Config.SPEC.setConfig(originalConfig);
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(recipeFile);
            MachineReloadListener.reloadNow();
            for (int i = 0; i < blocks.length; i++) {
                if (originalStates[i] != null) {
                    BlockDataSnapshot.restore(level, origin.m_7918_(i, 0, 0), originalStates[i], originalData[i]);
                }
            }
        }
    }

    /**
     * Looks up a static Config field by name, so an unknown name throws NoSuchFieldException;
     * putIfAbsent keeps the first value seen, so repeated calls never overwrite the recorded
     * original.
     */
    @SuppressWarnings("unchecked")
    private static void set(Map<ForgeConfigSpec.ConfigValue<?>, Object> original, String fieldName, Object value) throws Exception {
        Field field = Config.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        ForgeConfigSpec.ConfigValue<Object> configValue = (ForgeConfigSpec.ConfigValue<Object>) field.get(null);
        original.putIfAbsent(configValue, configValue.get());
        restore(configValue, value);
    }

    /**
     * Uses the raw type so any Object can be passed to set; a value of the wrong type is not
     * checked here.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void restore(ForgeConfigSpec.ConfigValue value, Object old) {
        value.set(old);
    }

    /**
     * Throws AssertionError directly, so checks run whether or not JVM assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
