/*
 * Runs an in-world regression check of the will and life essence requirements. run places a row of
 * seven machine blocks, tests RequirementWill directly for every will type, rejects bad JSON and
 * checks a mixed LP and will shortfall. It then writes a machine and a recipe to disk, reloads
 * them, round-trips the recipe through the snapshot codec and drives it through both an ordinary
 * and a factory controller. Every check goes through require, which throws AssertionError on
 * failure. Whatever happens, the finally block removes the files and puts back the will, block
 * states and block entity data found at the start.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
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
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;
import wayoftime.bloodmagic.common.item.BloodMagicItems;
import wayoftime.bloodmagic.demonaura.WorldDemonWillHandler;

public final class WillRegressionChecks {

    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The row is moved west where needed so that all seven positions share one chunk.
        origin = origin.m_7918_(-Math.max(0, (origin.m_123341_() & 15) - 9), 0, 0);
        // Entry i is placed at origin plus i on x. With the shift above, a local x of 12 moves to
        // 9, so entries 0 to 6 cover 9 to 15 inside one chunk. Entry 6 is a second will input
        // sharing that chunk.
        Block[] blocks = {
                RegistryBlocks.blockController.get(), RegistryBlocks.blockFactoryController.get(),
                RegistryModularMagicBlocks.blockLifeEssenceProviderInput.get(),
                RegistryModularMagicBlocks.blockLifeEssenceProviderOutput.get(),
                RegistryModularMagicBlocks.blockWillProviderInput.get(),
                RegistryModularMagicBlocks.blockWillProviderOutput.get(),
                RegistryModularMagicBlocks.blockWillProviderInput.get()
        };
        // Original states and block entity tags per position, used by the finally block. A tag
        // stays null where no block entity existed.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        // Will of every type at origin, captured before any change so it can be refilled
        // afterwards.
        EnumMap<EnumDemonWillType, Double> oldWill = new EnumMap<>(EnumDemonWillType.class);
        // A random suffix keeps the temporary machine and recipe files from clashing with existing
        // names.
        String id = "will_regression_" + UUID.randomUUID().toString().replace("-", "");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        for (EnumDemonWillType type : EnumDemonWillType.values()) {
            oldWill.put(type, WorldDemonWillHandler.getCurrentWill(level, origin, type));
        }
        try {
            // For each position the old state and entity data are saved and the old block entity
            // is removed before the test block is set, with flag 3 so neighbours and clients are
            // updated.
            for (int i = 0; i < blocks.length; i++) {
                before[i] = level.m_8055_(origin.m_7918_(i, 0, 0));
                BlockEntity old = level.m_7702_(origin.m_7918_(i, 0, 0));
                tags[i] = old == null ? null : old.m_187482_();
                if (old != null) {
                    level.m_46747_(origin.m_7918_(i, 0, 0));
                }
                level.m_7731_(origin.m_7918_(i, 0, 0), blocks[i].m_49966_(), 3);
            }
            // These casts depend on the order of the blocks array: entries 2 and 3 are LP input
            // and output, and 4 and 5 are will input and output.
            TileWillProvider input = (TileWillProvider) level.m_7702_(origin.m_7918_(4, 0, 0));
            TileWillProvider output = (TileWillProvider) level.m_7702_(origin.m_7918_(5, 0, 0));
            TileLifeEssenceProvider lp = (TileLifeEssenceProvider) level.m_7702_(origin.m_7918_(2, 0, 0));
            TileLifeEssenceProvider lpOut = (TileLifeEssenceProvider) level.m_7702_(origin.m_7918_(3, 0, 0));
            lp.orbInventory().setStackInSlot(0, new ItemStack(BloodMagicItems.MASTER_BLOOD_ORB.get()));
            lpOut.orbInventory().setStackInSlot(0, new ItemStack(BloodMagicItems.MASTER_BLOOD_ORB.get()));

            DynamicMachine machine = new DynamicMachine(id, "Will", new MachinePattern());
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
            // The will input position appears twice, and entry 6 is a second provider in the same
            // chunk, so any per-component counting would see the same pool several times.
            context.overrideComponentPositions(List.of(lp.m_58899_(), lpOut.m_58899_(), input.m_58899_(), output.m_58899_(),
                    origin.m_7918_(6, 0, 0), input.m_58899_()));

            WillRequirementType parser = new WillRequirementType();
            // A min of 200 above the default max of 100 must still parse, because min and max are
            // not checked against each other.
            require(parser.createRequirement(IOType.INPUT, JsonParser.parseString("{\"amount\":1,\"will-type\":\"raw\",\"min\":200}").getAsJsonObject())
                    instanceof RequirementWill, "source input min is independent of the unused default output max");
            for (EnumDemonWillType type : EnumDemonWillType.values()) {
                // Input and output share one chunk pool, so draining it and adding 10 leaves
                // exactly 10 of this type for each pass.
                input.take(type, Double.MAX_VALUE, false);
                output.add(type, 10.0, false);
                String name = type == EnumDemonWillType.DEFAULT ? "raw" : type.toString();
                RequirementWill r = (RequirementWill) parser.createRequirement(IOType.INPUT,
                        JsonParser.parseString("{\"amount\":1.25,\"will-type\":\"" + name + "\",\"min\":2}").getAsJsonObject());
                // 10 minus 1.25 leaves 8.75 even with a parallelism of 2000, showing the will cost
                // is charged once and not per batch.
                require(r.consume(context, 2000) && close(input.amount(type), 8.75), "all five native will types and source non-batched cost");
                RequirementWill a = new RequirementWill(IOType.INPUT, 5.0, type, 0.0, 100.0);
                RequirementWill b = new RequirementWill(IOType.INPUT, 5.0, type, 0.0, 100.0);
                // Each requirement alone fits, but 5 plus 5 is above the 8.75 in the shared pool,
                // so the combined plan must fail without draining anything.
                require(!a.planInputs(context, List.of(a, b), 1).valid() && close(input.amount(type), 8.75),
                        "same-chunk providers and duplicate positions cannot double-count will");
                RequirementWill tooMuch = new RequirementWill(IOType.OUTPUT, 2.0, type, 0.0, 10.0);
                // 8.75 present plus 2 produced is 10.75, above the max of 10, so an output failure
                // is reported and nothing is produced.
                require(tooMuch.outputFailure(context, List.of(tooMuch), 1) != null && tooMuch.produce(context, 1) == 0
                        && close(input.amount(type), 8.75), "output limit applies to current plus production");
                RequirementWill floor = new RequirementWill(IOType.INPUT, 7.0, type, 2.0, 100.0);
                // Taking 7 from 8.75 would leave 1.75, below the min of 2, so consume must refuse
                // and leave the pool as it was.
                require(!floor.consume(context, 1) && close(input.amount(type), 8.75), "input leaves its configured minimum");
                RequirementWill selector = new RequirementWill(IOType.INPUT, 1.0, type, 0.0, 100.0);
                selector.setSelectorTag("not_present");
                // A selector tag that matches no structure part must stop the requirement from
                // starting.
                require(!selector.canStart(context), "selector cannot consume a different structure part");
            }
            // The cases are a negative amount, an amount too large for a double, an unknown will
            // type, a negative max and perTick set to true.
            for (String invalid : List.of("{\"amount\":-1,\"will-type\":\"raw\"}",
                    "{\"amount\":1e999,\"will-type\":\"raw\"}",
                    "{\"amount\":1,\"will-type\":\"wrong\"}",
                    "{\"amount\":1,\"will-type\":\"raw\",\"max\":-1}",
                    "{\"amount\":1,\"will-type\":\"raw\",\"perTick\":true}")) {
                try {
                    parser.createRequirement(IOType.INPUT, JsonParser.parseString(invalid).getAsJsonObject());
                    // AssertionError is not a JsonParseException, so it passes the catch below and
                    // fails the run.
                    throw new AssertionError("invalid will JSON accepted");
                } catch (JsonParseException expected) {
                }
            }

            // LP is available but the will is short; in either declaration order
            // the preflight must not consume either side.
            RequirementWill shortWill = new RequirementWill(IOType.INPUT, 100.0, EnumDemonWillType.DEFAULT, 0.0, 100.0);
            // The raw pool still holds 8.75, far below the 100 asked for, while 100 LP is buffered
            // against a cost of 20. Both declaration orders must fail with LP left at 100.
            RequirementLifeEssence costLP = new RequirementLifeEssence(IOType.INPUT, 20);
            lp.add(100, false);
            for (List<Requirement> demands : List.<List<Requirement>>of(List.of(costLP, shortWill), List.of(shortWill, costLP))) {
                require(!MachineTicker.consumeInputs(demands, context, 1) && lp.amount() == 100,
                        "mixed LP/will shortfall preflights both orders");
            }

            // Parallel JSON lifecycle: the recipe is loaded from disk, round-tripped through
            // the network snapshot, then started and ticked by ordinary and factory controllers.
            Files.writeString(machineFile, "{\"parallelizable\":true,\"parallelism\":2,\"parts\":[{\"x\":1,\"elements\":\"minecraft:stone\"}]}");
            // The recipe costs 10 LP and 1.25 raw will (min 2) and produces 4 LP and 2.5 corrosive
            // will, over 2 ticks. The machine allows a parallelism of 2.
            JsonObject json = JsonParser.parseString("""
                    {"recipeTime":2,"parallelized":true,"requirements":[
                      {"type":"modularmachinery:lifeessence","io-type":"input","amount":10},
                      {"type":"modularmachinery:lifeessence","io-type":"output","amount":4},
                      {"type":"modularmachinery:will","io-type":"input","amount":1.25,"will-type":"raw","min":2},
                      {"type":"modularmachinery:will","io-type":"output","amount":2.5,"will-type":"corrosive","max":100}]}
                    """).getAsJsonObject();
            json.addProperty("machine", id);
            json.addProperty("registryName", id);
            Files.writeString(recipeFile, json.toString());
            // Reloading reads the two new files, and the machine and recipe are then replaced by
            // the loaded versions.
            MachineReloadListener.reloadNow();
            machine = MachineReloadListener.getLoader().findByName(id);
            MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
            // Requirement index 2 is the raw will input, and its fractional amount and name must
            // survive encoding and decoding.
            MachineRecipe remote = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
            require(remote.requirements().get(2) instanceof RequirementWill r && r.amount() == 1.25 && r.willName().equals("raw"),
                    "fractional will JSON survives network snapshot");

            // The non-public ticker methods are looked up by signature and made accessible. They
            // are called with a null target, as static methods.
            Method start = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class,
                    MachineContext.class, List.class, RecipeCraftingContext.class);
            Method tick = MachineTicker.class.getDeclaredMethod("advance", TileController.class,
                    MachineContext.class, List.class, RecipeCraftingContext.class);
            Method fstart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class,
                    DynamicMachine.class, MachineContext.class, List.class);
            Method ftick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class,
                    TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            for (Method m : List.of(start, tick, fstart, ftick)) {
                m.setAccessible(true);
            }
            // Each pass resets the state: 10 raw will, no corrosive will, 100 LP in the input
            // buffer and an empty LP output. The context is anchored on the controller being
            // tested, with no duplicate component positions.
            for (boolean factory : List.of(false, true)) {
                input.take(EnumDemonWillType.DEFAULT, Double.MAX_VALUE, false);
                output.add(EnumDemonWillType.DEFAULT, 10.0, false);
                input.take(EnumDemonWillType.CORROSIVE, Double.MAX_VALUE, false);
                lp.take(Long.MAX_VALUE, false);
                lp.add(100, false);
                lpOut.take(Long.MAX_VALUE, false);
                context = new MachineContext(level, factory ? origin.m_7918_(1, 0, 0) : origin, Direction.NORTH,
                        machine, new MachineVariables(), machine.getPattern());
                context.overrideComponentPositions(List.of(lp.m_58899_(), lpOut.m_58899_(), input.m_58899_(),
                        output.m_58899_(), origin.m_7918_(6, 0, 0)));
                TileController controller = (TileController) level.m_7702_(origin);
                controller.setMachineName(id);
                TileFactoryController fc = (TileFactoryController) level.m_7702_(origin.m_7918_(1, 0, 0));
                fc.setMachineName(id);
                FactoryRecipeThread active = null;
                if (factory) {
                    fc.setFactoryCeiling(2, 2);
                    fstart.invoke(null, fc, machine, context, List.of(recipe));
                    active = fc.getFactoryRecipeThreadList().stream()
                            .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                    // Starting a second time must not open another thread: one active thread with
                    // a parallelism of 2.
                    fstart.invoke(null, fc, machine, context, List.of(recipe));
                    require(fc.getActiveThreadCount() == 1 && active.getParallelism() == 2,
                            "one identity per factory thread with LP batch");
                } else {
                    start.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                    require(controller.hasActiveRecipe() && controller.getParallelism() == 2,
                            "ordinary mixed recipe starts with LP batch");
                }
                // LP falls by 10 times 2 from 100 to 80, while raw will falls only once, by 1.25,
                // to 8.75.
                require(lp.amount() == 80 && close(input.amount(EnumDemonWillType.DEFAULT), 8.75),
                        "LP scales by two while source will is charged once");
                // Three passes cover the recipe time of 2, and the hasActiveRecipe guards stop
                // ticking once the recipe is done.
                for (int n = 0; n < 3; n++) {
                    if (factory) {
                        if (active.hasActiveRecipe()) {
                            ftick.invoke(null, active, fc, machine, context, List.of(recipe));
                        }
                    } else if (controller.hasActiveRecipe()) {
                        tick.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                    }
                }
                // LP output is 4 times 2, or 8, while corrosive will rises only once, by 2.5.
                require(lpOut.amount() == 8 && close(output.amount(EnumDemonWillType.CORROSIVE), 2.5),
                        "ordinary/factory mixed outputs use exact native costs");
            }
            Modularmachinery.LOG.info("[MMCE][will-regression] PASS: all native chunk will types, fractional costs, same-chunk dedup, min/max, selectors, JSON/snapshot validation, mixed LP preflight, ordinary/factory recipe lifecycle and source non-batched will costs");
        } finally {
            // The files are deleted and the loaders reloaded so the temporary machine and recipe
            // disappear. Each will type is drained fully, then refilled to its saved value.
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(recipeFile);
            MachineReloadListener.reloadNow();
            for (EnumDemonWillType type : EnumDemonWillType.values()) {
                WorldDemonWillHandler.drainWill(level, origin, type, Double.MAX_VALUE, true);
                WorldDemonWillHandler.fillWill(level, origin, type, oldWill.get(type), true);
            }
            for (int i = 0; i < blocks.length; i++) {
                // Only positions whose state was captured are restored. The saved tag is loaded
                // into the new block entity, and the change is then recorded.
                if (before[i] != null) {
                    level.m_7731_(origin.m_7918_(i, 0, 0), before[i], 3);
                    BlockEntity restored = level.m_7702_(origin.m_7918_(i, 0, 0));
                    if (tags[i] != null && restored != null) {
                        restored.m_142466_(tags[i]);
                        restored.m_6596_();
                    }
                }
            }
        }
    }

    /**
     * Absolute tolerance of 1e-9 for the fractional will values.
     */
    private static boolean close(double a, double b) { return Math.abs(a - b) < 1.0e-9D; }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
