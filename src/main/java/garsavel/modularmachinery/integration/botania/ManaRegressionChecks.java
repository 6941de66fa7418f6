/*
 * Runs an in-world self-test of the Botania mana integration and throws AssertionError with a
 * short description at the first failed expectation. It places a controller, a factory controller,
 * an input provider and an output provider in a row along x from origin, and first checks the
 * providers' capacity, receive direction, saturation, NBT round trip and pool-network join and
 * leave. It then writes a temporary machine and recipe JSON, reloads them, and drives start and
 * tick through private ticker methods for every pairing of one-time or per-tick mana with the
 * ordinary or factory path. Later checks cover output priority and JSON rejection. A finally block
 * deletes the files, reloads, and restores each overwritten block.
 */
package garsavel.modularmachinery.integration.botania;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import vazkii.botania.api.BotaniaAPI;
import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaReceiver;

/** Runtime regression for Botania provider network lifecycle and mana requirement semantics. */
public final class ManaRegressionChecks {
    /**
     * A private constructor, because the class holds only static code.
     */
    private ManaRegressionChecks() {}

    public static void run(ServerLevel world, BlockPos origin) throws Exception {
        Block[] blocks = {
            RegistryBlocks.blockController.get(), RegistryBlocks.blockFactoryController.get(),
            RegistryModularMagicBlocks.blockManaProviderInput.get(),
            RegistryModularMagicBlocks.blockManaProviderOutput.get()
        };
        // Slot i of both arrays matches blocks[i] and position origin + (i, 0, 0), so the finally
        // block can restore exactly what was replaced.
        BlockState[] previous = new BlockState[blocks.length];
        CompoundTag[] previousData = new CompoundTag[blocks.length];
        // A random suffix with the dashes removed gives a machine and recipe name that cannot
        // collide with real data files or with an earlier run.
        String name = "mana_regression_" + UUID.randomUUID().toString().replace("-", "");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(name + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(name + ".json");
        try {
            // Each old state and its data are captured before the new block is placed, so a
            // failure partway through leaves null in the later slots, which the finally block
            // skips.
            for (int i = 0; i < blocks.length; i++) {
                previous[i] = world.m_8055_(origin.m_7918_(i, 0, 0));
                previousData[i] = BlockDataSnapshot.take(world, origin.m_7918_(i, 0, 0));
                world.m_7731_(origin.m_7918_(i, 0, 0), blocks[i].m_49966_(), 3);
            }
            TileManaProvider input = (TileManaProvider) world.m_7702_(origin.m_7918_(2, 0, 0));
            TileManaProvider.Output output = (TileManaProvider.Output) world.m_7702_(origin.m_7918_(3, 0, 0));
            // 100000 is the provider's default capacity, and the casts on the two lines above fail
            // at once if the placed blocks did not create the expected tile classes.
            require(input != null && output != null && input.capacity() == 100000,
                    "source default provider capacity and real tiles");
            ManaReceiver receiver = input.getCapability(BotaniaForgeCapabilities.MANA_RECEIVER)
                    .orElseThrow(IllegalStateException::new);
            require(receiver.canReceiveManaFromBursts() && !output.canReceiveManaFromBursts() && output.isOutputtingPower(),
                    "source external IO direction");
            // Two maximum-int receives add up to more than an int can hold, so a stored value of
            // exactly 100000 shows that the addition clamps to capacity and does not wrap around
            // to a negative number.
            receiver.receiveMana(Integer.MAX_VALUE);
            receiver.receiveMana(Integer.MAX_VALUE);
            require(input.getCurrentMana() == 100000, "mana addition saturates without overflow");
            // The tag is saved at full mana and the tile is then fully drained, so reading 100000
            // back can come only from loading the tag.
            CompoundTag tag = input.m_187482_();
            input.take(Long.MAX_VALUE, false);
            input.m_142466_(tag);
            require(input.getCurrentMana() == 100000, "mana persists with controller binding");
            // Loading joins the output provider to Botania's pool list and unloading the chunk
            // removes it; the second onLoad at 138 rejoins it so that the recipe runs below see a
            // registered pool.
            output.onLoad();
            require(BotaniaAPI.instance().getManaNetworkInstance().getAllPoolsInWorld(world).contains(output),
                    "output provider joins Botania pool network");
            output.onChunkUnloaded();
            require(!BotaniaAPI.instance().getManaNetworkInstance().getAllPoolsInWorld(world).contains(output),
                    "chunk unload removes pool");
            output.onLoad();

            // The machine allows a parallelism of 2, and the recipe takes 100 mana in and gives 40
            // mana out over a recipeTime of 2.
            Files.writeString(machineFile, "{\"parallelizable\":true,\"parallelism\":2,\"parts\":[{\"x\":1,\"elements\":\"minecraft:stone\"}]}");
            JsonObject source = JsonParser.parseString("""
                    {"recipeTime":2,"parallelized":true,"requirements":[
                      {"type":"modularmachinery:mana","io-type":"input","amount":100},
                      {"type":"modularmachinery:mana","io-type":"output","amount":40}]}
                    """).getAsJsonObject();
            source.addProperty("machine", name);
            source.addProperty("registryName", name);
            // These ticker methods are looked up as declared methods and opened with
            // setAccessible, then invoked with a null receiver, which means they must be static.
            Method tryStart = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class,
                    MachineContext.class, List.class, RecipeCraftingContext.class);
            Method ticker = MachineTicker.class.getDeclaredMethod("advance", TileController.class,
                    MachineContext.class, List.class, RecipeCraftingContext.class);
            Method factoryStart = FactoryTicker.class.getDeclaredMethod("startOneRecipe",
                    TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method factoryTick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class,
                    TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            for (Method method : List.of(tryStart, ticker, factoryStart, factoryTick)) {
                method.setAccessible(true);
            }
            TileController controller = (TileController) world.m_7702_(origin);
            controller.setMachineName(name);
            TileFactoryController factory = (TileFactoryController) world.m_7702_(origin.m_7918_(1, 0, 0));
            factory.setMachineName(name);

            // The four passes cover one-time or per-tick mana on the ordinary controller or the
            // factory, and each pass rewrites the recipe file and reloads it so that the perTick
            // flag takes effect.
            for (boolean perTick : List.of(false, true)) {
                for (boolean factoryPath : List.of(false, true)) {
                    source.getAsJsonArray("requirements").forEach(element ->
                            element.getAsJsonObject().addProperty("perTick", perTick));
                    Files.writeString(recipeFile, source.toString());
                    MachineReloadListener.reloadNow();
                    DynamicMachine machine = MachineReloadListener.getLoader().findByName(name);
                    MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(name);
                    require(recipe != null && recipe.requirements().size() == 2, "source mana JSON loads");
                    // Encoding and decoding the recipe checks that the snapshot path keeps the
                    // amount and the one-time or per-tick kind of the first requirement.
                    MachineRecipe remoteRecipe = RecipeSnapshotCodec.decode(
                            RecipeSnapshotCodec.encode(recipe, Map.of()));
                    require(remoteRecipe.requirements().get(0) instanceof RequirementMana mana
                            && mana.rate() == perTick && mana.amount() == 100,
                            "mana snapshot retains amount and perTick");

                    // Each pass resets input to 2000 and output to 0, so the expected totals below
                    // do not depend on earlier passes.
                    input.take(Long.MAX_VALUE, false);
                    input.add(2000L, false);
                    output.take(Long.MAX_VALUE, false);
                    // The context sits on the controller that will run the recipe, and its
                    // component positions are forced to the two providers, so all mana IO goes
                    // through them.
                    MachineContext context = new MachineContext(world, factoryPath ? origin.m_7918_(1, 0, 0) : origin,
                            Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
                    context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_()));
                    FactoryRecipeThread thread = null;
                    if (factoryPath) {
                        factory.setFactoryCeiling(2, 2);
                        factoryStart.invoke(null, factory, machine, context, List.of(recipe));
                        thread = factory.getFactoryRecipeThreadList().stream()
                                .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                        // A second start with the same recipe must not open another thread, and
                        // the one running thread keeps a batch of 2.
                        factoryStart.invoke(null, factory, machine, context, List.of(recipe));
                        require(factory.getActiveThreadCount() == 1 && thread.getParallelism() == 2,
                                "factory keeps distinct recipe and batch policy");
                    } else {
                        tryStart.invoke(null, controller, context, List.of(recipe),
                                new RecipeCraftingContext(recipe));
                        require(controller.hasActiveRecipe() && controller.getParallelism() == 2,
                                "ordinary mana recipe starts with batch");
                    }
                    // With a batch of 2, a one-time input pays 100 × 2 = 200 at start, so 2000
                    // falls to 1800, while a per-tick input pays nothing yet and stays at 2000.
                    require(input.getCurrentMana() == (perTick ? 2000 : 1800), "rate is not prepaid and one-time input is paid once");
                    // Three ticks are offered, but a tick runs only while the recipe is still
                    // active.
                    for (int i = 0; i < 3; i++) {
                        if (factoryPath) {
                            if (thread.hasActiveRecipe()) {
                                factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe));
                            }
                        } else if (controller.hasActiveRecipe()) {
                            ticker.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                        }
                    }
                    // Per-tick input falls 400 (100 × 2 batch × 2 ticks) from 2000 to 1600, and
                    // output gains 40 × 2 × 2 = 160; one-time output gains only 40 × 2 = 80 once.
                    require(input.getCurrentMana() == (perTick ? 1600 : 1800)
                            && output.getCurrentMana() == (perTick ? 160 : 80),
                            "ordinary/factory one-time and per-tick output counts");

                    // The two rates together ask for 2000, more than the 1600 or 1800 held, so a
                    // non-null failure with no change to input shows that the first rate was not
                    // paid on its own.
                    List<Requirement> shared = List.of(new RequirementMana.Rate(IOType.INPUT, 1000),
                            new RequirementMana.Rate(IOType.INPUT, 1000));
                    require(MachineTicker.processPerTick(recipe, shared, context, 1, false) != null
                            && input.getCurrentMana() == (perTick ? 1600 : 1800),
                            "shared rate shortage never partly consumes mana");
                    // Filling the output to capacity makes a rate output of 10 impossible, so the
                    // paired rate input of 10 must be refused before any mana is taken; the next
                    // pass drains output again at 181.
                    output.add(Long.MAX_VALUE, false);
                    int beforeFullOutput = input.getCurrentMana();
                    require(MachineTicker.processPerTick(recipe, List.of(new RequirementMana.Rate(IOType.INPUT, 10),
                            new RequirementMana.Rate(IOType.OUTPUT, 10)), context, 1, false) != null
                            && input.getCurrentMana() == beforeFullOutput, "output-full rate preflight preserves input");
                }
            }

            DynamicMachine machine = MachineReloadListener.getLoader().findByName(name);
            MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(name);
            MachineContext context = new MachineContext(world, origin, Direction.NORTH, machine,
                    new MachineVariables(), machine.getPattern());
            context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_()));
            // This subclass records the amount that each produce call actually placed.
            class CountedOutput extends RequirementMana {
                int placed;
                CountedOutput(int amount) { super(IOType.OUTPUT, amount); }
                @Override public int produce(MachineContext c, int n) { return placed = super.produce(c, n); }
            }
            CountedOutput discarded = new CountedOutput(20);
            discarded.setIgnoreOutputCheck(true);
            CountedOutput required = new CountedOutput(10);
            List<Requirement> outputs = List.of(discarded, required);
            output.take(Long.MAX_VALUE, false);
            // Output is left with exactly 10 free, which is room for a single batch of the
            // mandatory 10, so a requested parallelism of 5 must come down to 1.
            output.add(output.capacity() - 10, false);
            require(required.outputFailure(context, outputs, 1) == null
                            && required.getMaxParallelism(context, 5, outputs) == 1,
                    "discardable mana never steals mandatory output reservation or reduces its batch");
            // Although the discardable output comes first in the list, the mandatory one must be
            // placed first, filling the provider and leaving the discardable one with 0.
            MachineTicker.emitOutputs(recipe, outputs, context, 1);
            require(required.placed == 10 && discarded.placed == 0 && output.isFull(),
                    "mandatory mana emits before a leading discardable output");

            // Draining 10 again leaves room only for the mandatory rate, so the tick must succeed
            // with a null result and leave the discardable 20 unplaced.
            RequirementMana.Rate discardedRate = new RequirementMana.Rate(IOType.OUTPUT, 20);
            discardedRate.setIgnoreOutputCheck(true);
            output.take(10, false);
            require(MachineTicker.processPerTick(recipe, List.of(discardedRate,
                            new RequirementMana.Rate(IOType.OUTPUT, 10)), context, 1, false) == null
                            && output.isFull(),
                    "rate outputs reserve mandatory mana before discardable mana");

            ManaRequirementType parserBase = new ManaRequirementType();
            // The samples are a negative amount, a fraction, one past the int maximum, and a
            // perTick given as a string; each must be rejected by the parser.
            for (String invalid : List.of("{\"amount\":-1}", "{\"amount\":1.5}", "{\"amount\":2147483648}",
                    "{\"amount\":1,\"perTick\":\"yes\"}")) {
                try {
                    parserBase.createRequirement(IOType.INPUT, JsonParser.parseString(invalid).getAsJsonObject());
                    // AssertionError is not a JsonParseException, so an accepted sample escapes
                    // the catch and fails the run.
                    throw new AssertionError("invalid mana JSON accepted");
                } catch (JsonParseException expected) {
                }
            }
            Modularmachinery.LOG.info("[MMCE][mana-regression] PASS: native Botania receiver/pool network lifecycle, "
                    + "capacity/overflow/NBT, source JSON and snapshots, ordinary+factory batch counts, one-shot and "
                    + "per-tick IO, shared shortage/output-full no partial mana payment, mandatory output priority over discardable output");
        } finally {
            // The files are deleted before the reload, so reloading drops the temporary machine
            // and recipe.
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(recipeFile);
            MachineReloadListener.reloadNow();
            for (int i = 0; i < blocks.length; i++) {
                // A null slot means that position was never captured, so it was never overwritten
                // and is left as it is.
                if (previous[i] != null) {
                    BlockDataSnapshot.restore(world, origin.m_7918_(i, 0, 0), previous[i], previousData[i]);
                }
            }
        }
    }

    /**
     * Throws AssertionError carrying the description of the failed expectation.
     */
    private static void require(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError(description);
        }
    }
}
