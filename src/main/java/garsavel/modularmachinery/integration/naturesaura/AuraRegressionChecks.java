/*
 * Runs in-world regression checks for aura requirements against real Nature's Aura chunks and
 * provider blocks placed along one east–west row. It snapshots fifteen aura chunks and every block
 * it overwrites, then exercises RequirementAura planning, consumption, production, batching,
 * parsing, JSON loading through a reload, the recipe snapshot codec and the controller and factory
 * tickers. The checks run strictly in sequence, and many expected numbers depend on the aura
 * amounts left by earlier steps. Any failed check throws AssertionError, and the finally block
 * deletes the temporary files, reloads, and restores the chunk data and the blocks.
 */
package garsavel.modularmachinery.integration.naturesaura;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.ellpeck.naturesaura.api.NaturesAuraAPI;
import de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class AuraRegressionChecks {

    public static void run(ServerLevel level, BlockPos requested) throws Exception {
        // Origin sits near the east edge of its chunk so neighbouring providers land in other chunks
        BlockPos origin = new BlockPos((requested.m_123341_() >> 4) * 16 + 13, requested.m_123342_(), requested.m_123343_());
        // Each offset pairs by index with the block placed there. Taking x=37 as the requested
        // position gives an origin x of 45, in the chunk spanning 32..47. The controller goes at
        // 45, the factory at 46, and input providers at 47 and 44 (same chunk). The adjacent input
        // lands at 48, in the next chunk, the output at 51, and the remote output at 80, two
        // chunks east.
        int[] offsets = new int[] {0, 1, 2, 6, -1, 3, 35};
        Block[] blocks = new Block[] {
                RegistryBlocks.blockController.get(), RegistryBlocks.blockFactoryController.get(),
                RegistryModularMagicBlocks.blockAuraProviderInput.get(), RegistryModularMagicBlocks.blockAuraProviderOutput.get(),
                RegistryModularMagicBlocks.blockAuraProviderInput.get(), RegistryModularMagicBlocks.blockAuraProviderInput.get(),
                RegistryModularMagicBlocks.blockAuraProviderOutput.get()
        };
        // Entries stay null until a block is placed, so the restore loop skips positions that were
        // never touched if a check fails early.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        // Keyed by the aura chunk object, so a chunk reached from two grid positions is
        // snapshotted only once, and insertion order is kept for restoring.
        Map<IAuraChunk, CompoundTag> chunks = new LinkedHashMap<>();
        // A random id keeps the temporary machine and recipe files from colliding with real
        // definitions.
        String id = "aura_regression_" + UUID.randomUUID().toString().replace("-", "");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        // Five chunk columns from one chunk west to three chunks east, times three rows in z, make
        // fifteen positions. This covers every provider offset, including the one at +35, plus a
        // margin around them.
        for (int x = -1; x <= 3; x++) for (int z = -1; z <= 1; z++) {
            IAuraChunk chunk = IAuraChunk.getAuraChunk(level, origin.m_7918_(x * 16, 0, z * 16));
            chunks.put(chunk, chunk.serializeNBT().m_6426_());
        }
        try {
            // Starting from emptied chunks makes the measured areas predictable. The check at 200
            // shows that an emptied area reads 1,000,000.
            clear(chunks);
            for (int i = 0; i < blocks.length; i++) {
                BlockPos p = origin.m_7918_(offsets[i], 0, 0);
                before[i] = level.m_8055_(p);
                tags[i] = BlockDataSnapshot.take(level, p);
                level.m_7731_(p, blocks[i].m_49966_(), 3);
            }
            TileAuraProvider input = (TileAuraProvider) level.m_7702_(origin.m_7918_(2, 0, 0));
            TileAuraProvider output = (TileAuraProvider) level.m_7702_(origin.m_7918_(6, 0, 0));
            TileAuraProvider adjacent = (TileAuraProvider) level.m_7702_(origin.m_7918_(3, 0, 0));
            // The world must be an overworld-type level, because all later requirements built by
            // req use the overworld aura type.
            require(input != null && output != null && input.auraType().equals(NaturesAuraAPI.TYPE_OVERWORLD), "native provider registration and dimension type");
            DynamicMachine machine = new DynamicMachine(id, "Aura", new MachinePattern());
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
            // The input position is listed twice, alongside the provider at -1 in the same chunk.
            // Two 60-unit requirements against an area of 100 must therefore still fail instead of
            // counting the area three times.
            context.overrideComponentPositions(List.of(input.m_58899_(), input.m_58899_(), origin.m_7918_(-1, 0, 0)));
            setArea(input, 100);
            RequirementAura first = req(IOType.INPUT, 60, 0, Integer.MAX_VALUE), second = req(IOType.INPUT, 60, 0, Integer.MAX_VALUE);
            require(!first.planInputs(context, List.of(first, second), 1).valid() && input.amount() == 100L, "same-chunk providers cannot double-count aura");
            // The input at +2 and the adjacent provider at +3 sit in different chunks yet read the
            // same area. A combined 120 against 100 must fail without debiting anything.
            context.overrideComponentPositions(List.of(input.m_58899_(), adjacent.m_58899_()));
            require(adjacent.amount() == 100L && !MachineTicker.consumeInputs(List.of(first, second), context, 1) && input.amount() == 100L,
                    "adjacent cross-chunk areas share reservations without partial payment");
            // A single 60-unit consume takes 100 to 40, and both providers see the drop because
            // they share the area.
            require(first.consume(context, 1) && input.amount() == 40L && adjacent.amount() == 40L,
                    "exact native debit, shared world aura and no x100000 multiplier");
            context.overrideComponentPositions(List.of(input.m_58899_()));
            // At an area of 40 with a minimum of 0, not even one copy of 60 fits, so the ceiling
            // is 0.
            require(first.getMaxParallelism(context, Integer.MAX_VALUE, List.of(first)) == 0, "batch ceiling observes the minimum");
            setArea(input, 1000);
            // With the area at 1000, floor(1000 / 60) = 16 copies fit, since 16 × 60 = 960 and 17
            // × 60 = 1020.
            require(first.getMaxParallelism(context, 1000, List.of(first)) == 16, "batch capacity returns recipe copies");
            first.setParallelizeUnaffected(true);
            // With the exemption set, parallelism reports the full requested 1000, yet consuming
            // at parallelism 1000 charges 60 only once: 1000 − 60 = 940.
            require(first.getMaxParallelism(context, 1000, List.of(first)) == 1000 && first.consume(context, 1000) && input.amount() == 940L,
                    "batch exemption is serialized and charged once");
            // The plan is made at 940, then one unit is drained outside it, leaving 939. Executing
            // the outdated plan must fail and leave 939 in place.
            BatchIORequirement.Plan stale = second.planInputs(context, List.of(second), 1); input.change(1, IOType.INPUT, false);
            require(!stale.execute() && input.amount() == 939L, "stale reservations reject before mutation");
            // A multiply modifier of 2.0 on the 60-unit requirement must yield 120.
            RequirementAura modified = (RequirementAura) second.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
            require(modified.amount() == 120, "aura supports recipe amount modifiers");
            RequirementAura selected = req(IOType.INPUT, 1, 0, Integer.MAX_VALUE); selected.setSelectorTag("absent");
            require(!selected.canStart(context), "selector cannot borrow an unrelated provider");
            RequirementAura wrong = new RequirementAura(IOType.INPUT, 1, NaturesAuraAPI.TYPE_NETHER, 0, Integer.MAX_VALUE);
            require(!wrong.canStart(context), "dimension aura types are strict");
            // setArea moves the area from 939 to −200 by debiting 1139. A minimum of
            // Integer.MIN_VALUE then lets 30 more be taken, reaching −230.
            setArea(input, -200);
            RequirementAura negative = req(IOType.INPUT, 30, Integer.MIN_VALUE, Integer.MAX_VALUE);
            require(negative.consume(context, 1) && input.amount() == -230L, "source default minimum permits depleted aura");
            // After the reset the output reads 1,000,000, so this is a net debit of 20. Producing
            // 50 then crosses that debit to a net credit of 30, and the area reads 1,000,030.
            clear(chunks); setArea(output, 999_980); context.overrideComponentPositions(List.of(output.m_58899_()));
            require(req(IOType.OUTPUT, 50, Integer.MIN_VALUE, Integer.MAX_VALUE).produce(context, 1) == 50 && output.amount() == 1_000_030L,
                    "exact output crosses a negative drain spot without aimForZero truncation");
            // The maximum is the current amount plus 10, so a 20-unit output cannot fit and must
            // produce nothing.
            RequirementAura full = req(IOType.OUTPUT, 20, Integer.MIN_VALUE, (int) output.amount() + 10);
            require(full.produce(context, 1) == 0, "output respects maximum without partial production");
            full.setIgnoreOutputCheck(true);
            // Once the output may be discarded, only the 10 units of room are added, bringing the
            // area to the maximum.
            require(full.produce(context, 1) == 10, "discardable output is capped by actual configured room");
            long beforePriority = output.amount();
            RequirementAura requiredOutput = req(IOType.OUTPUT, 10, 0, (int) beforePriority + 10);
            RequirementAura discardable = req(IOType.OUTPUT, 20, 0, (int) beforePriority + 10);
            discardable.setIgnoreOutputCheck(true);
            // The discardable 20 is listed first, yet the mandatory 10 must still find its room
            // under the shared maximum.
            require(requiredOutput.outputFailure(context, List.of(discardable, requiredOutput), 1) == null,
                    "discardable output cannot steal mandatory aura space");
            context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_())); setArea(input, 100);
            // The maximum equals the present amount, so any output fails, and the preflight must
            // not have debited the listed aura input.
            RequirementAura fullOutput = req(IOType.OUTPUT, 20, 0, (int) output.amount());
            require(fullOutput.outputFailure(context, List.of(req(IOType.INPUT, 10, 0, Integer.MAX_VALUE), fullOutput), 1) != null && input.amount() == 100L,
                    "full output preflight does not mutate aura inputs");
            RequirementItem missing = new RequirementItem(IOType.INPUT, "minecraft:diamond", 1);
            // A missing diamond, checked both before and after the aura input, must stop
            // consumption and leave the area at 100.
            for (List<Requirement> list : List.<List<Requirement>>of(List.of(req(IOType.INPUT, 10, 0, Integer.MAX_VALUE), missing), List.of(missing, req(IOType.INPUT, 10, 0, Integer.MAX_VALUE)))) {
                require(!MachineTicker.consumeInputs(list, context, 1) && input.amount() == 100L, "mixed resource shortage preserves aura in both orders");
            }
            AuraRequirementType parser = new AuraRequirementType();
            // Each string breaks one parser rule: a negative amount, a fractional amount,
            // Integer.MAX_VALUE + 1, an unknown type, a fractional minimum, and perTick set to
            // true.
            for (String invalid : List.of("{\"amount\":-1}", "{\"amount\":1.5}", "{\"amount\":2147483648}",
                    "{\"amount\":1,\"aura-type\":\"wrong:missing\"}", "{\"amount\":1,\"aura-type\":\"naturesaura:overworld\",\"min-aura\":0.5}",
                    "{\"amount\":1,\"aura-type\":\"naturesaura:overworld\",\"perTick\":true}")) try {
                // The AssertionError is not a JsonParseException, so it escapes the empty catch
                // whenever a bad input is accepted.
                parser.createRequirement(IOType.INPUT, JsonParser.parseString(invalid).getAsJsonObject()); throw new AssertionError("invalid aura JSON accepted");
            } catch (JsonParseException expected) {}
            Files.writeString(machineFile, "{\"parallelizable\":true,\"parallelism\":2,\"parts\":[{\"x\":1,\"elements\":\"minecraft:stone\"}]}");
            JsonObject json = JsonParser.parseString("""
                    {"recipeTime":2,"parallelized":true,"requirements":[
                      {"type":"modularmachinery:aura","io-type":"input","amount":10,"aura-type":"naturesaura:overworld","min-aura":0},
                      {"type":"modularmachinery:aura","io-type":"output","amount":4,"aura-type":"naturesaura:overworld","max-aura":1000000}]}
                    """).getAsJsonObject(); json.addProperty("machine", id); json.addProperty("registryName", id); Files.writeString(recipeFile, json.toString());
            // Reloading picks up the two files just written, and machine is replaced by the loaded
            // definition, which the lifecycle loop below uses.
            MachineReloadListener.reloadNow(); machine = MachineReloadListener.getLoader().findByName(id);
            MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id); require(recipe != null && recipe.requirements().size() == 2, "source aura JSON loads");
            // The recipe is encoded and decoded again with an empty map, as another side of the
            // connection would receive it.
            MachineRecipe remote = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
            require(remote.requirements().get(0) instanceof RequirementAura r && r.amount() == 10 && r.auraName().equals("naturesaura:overworld"), "aura snapshot retains type and native units");
            JsonObject snapshotJson = new JsonObject(); first.writeJson(snapshotJson);
            // first had the exemption set at 141, and it must survive being written to JSON and
            // parsed back.
            require(((RequirementAura) parser.createRequirement(IOType.INPUT, snapshotJson)).isParallelizeUnaffected(), "batch exemption survives JSON roundtrip");
            // The output at +6 and the remote output at +35 are far enough apart to read separate
            // areas, each set to 100.
            clear(chunks); setArea(output, 100); TileAuraProvider remoteOutput = (TileAuraProvider) level.m_7702_(origin.m_7918_(35, 0, 0)); setArea(remoteOutput, 100);
            context.overrideComponentPositions(List.of(output.m_58899_(), remoteOutput.m_58899_())); RequirementAura limited = req(IOType.OUTPUT, 10, 0, 110), generous = req(IOType.OUTPUT, 30, 0, 200);
            // Only one allocation fits both limits: 10 into the output, which reaches 110, and 30
            // into the remote output, which reaches 130 under its limit of 200.
            require(limited.outputFailure(context, List.of(limited, generous), 1) == null, "different output limits have a valid shared allocation");
            MachineTicker.emitOutputs(recipe, List.of(limited, generous), context, 1);
            require(output.amount() == 110L && remoteOutput.amount() == 130L, "grouped output commit preserves earlier limits and the preflight allocation");
            // From an empty area reading 1,000,000, adding Integer.MAX_VALUE gives 2,148,483,647.
            // Any further output above the int maximum must be refused, not wrap around.
            clear(chunks); output.change(Integer.MAX_VALUE, IOType.OUTPUT, false); context.overrideComponentPositions(List.of(output.m_58899_()));
            require(output.amount() == 2_148_483_647L && req(IOType.OUTPUT, 1, 0, Integer.MAX_VALUE).produce(context, 1) == 0, "extreme positive area sums never wrap");
            // Debiting Integer.MAX_VALUE leaves the spot at MIN_VALUE + 1. Taking 2 would pass
            // Integer.MIN_VALUE, so it fails, while taking 1 lands exactly on it.
            clear(chunks); input.change(Integer.MAX_VALUE, IOType.INPUT, false); context.overrideComponentPositions(List.of(input.m_58899_()));
            require(!req(IOType.INPUT, 2, Integer.MIN_VALUE, Integer.MAX_VALUE).consume(context, 1) && req(IOType.INPUT, 1, Integer.MIN_VALUE, Integer.MAX_VALUE).consume(context, 1) && input.spotAmount() == Integer.MIN_VALUE,
                    "native drain spot bound prevents overflow redirects");

            // The ticker entry points are not public, so they are fetched and invoked
            // reflectively. The null receivers in the invoke calls show they are static.
            Method start = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method tick = MachineTicker.class.getDeclaredMethod("advance", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method fstart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method ftick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            for (Method method : List.of(start, tick, fstart, ftick)) method.setAccessible(true);
            // Runs the same recipe once through the ordinary controller and once through the
            // factory controller, resetting both areas to 100 each time.
            for (boolean factory : List.of(false, true)) {
                clear(chunks); setArea(input, 100); setArea(output, 100);
                context = new MachineContext(level, factory ? origin.m_7918_(1, 0, 0) : origin, Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
                context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_()));
                TileController controller = (TileController) level.m_7702_(origin); controller.setMachineName(id);
                TileFactoryController fc = (TileFactoryController) level.m_7702_(origin.m_7918_(1, 0, 0)); fc.setMachineName(id);
                FactoryRecipeThread active = null;
                if (factory) {
                    fc.setFactoryCeiling(2, 2); fstart.invoke(null, fc, machine, context, List.of(recipe));
                    active = fc.getFactoryRecipeThreadList().stream().filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                    // A second start with the same recipe must not open another thread; the single
                    // thread keeps the machine's parallelism of 2.
                    fstart.invoke(null, fc, machine, context, List.of(recipe));
                    require(fc.getActiveThreadCount() == 1 && active.getParallelism() == 2, "factory distinct recipe policy keeps internal aura batching");
                } else {
                    start.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                    require(controller.hasActiveRecipe() && controller.getParallelism() == 2, "ordinary aura recipe starts with batch");
                }
                // The input of 10 is charged once for the whole batch at start, 10 × 2 = 20,
                // taking 100 to 80. Outputs stay untouched until completion.
                require(input.amount() == 80L && output.amount() == 100L, "input charged once on start");
                // Three ticks cover the recipe time of 2, and each tick is skipped once the recipe
                // has finished.
                for (int n = 0; n < 3; n++) if (factory) { if (active.hasActiveRecipe()) ftick.invoke(null, active, fc, machine, context, List.of(recipe)); } else if (controller.hasActiveRecipe()) tick.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                // Completion adds 4 × 2 = 8 to the output, giving 108, and charges no further
                // input.
                require(input.amount() == 80L && output.amount() == 108L, "ordinary/factory exact completion output");
            }
            Modularmachinery.LOG.info("[MMCE][aura-regression] PASS: native units, negative aura, min/max, same-chunk dedup and cross-chunk overlap, strict type/JSON/snapshots, modifiers/selectors/batch exemption, mixed preflight and ordinary/factory lifecycle");
        } finally {
            // The files are deleted before the reload so the temporary machine and recipe
            // disappear from the loaders.
            Files.deleteIfExists(machineFile); Files.deleteIfExists(recipeFile); MachineReloadListener.reloadNow();
            for (Map.Entry<IAuraChunk, CompoundTag> e : chunks.entrySet()) { e.getKey().deserializeNBT(e.getValue()); e.getKey().markDirty(); }
            // Only positions with a recorded earlier state are restored, together with their saved
            // block data.
            for (int i = 0; i < blocks.length; i++) if (before[i] != null) { BlockPos p = origin.m_7918_(offsets[i], 0, 0); BlockDataSnapshot.restore(level, p, before[i], tags[i]); }
        }
    }

    private static RequirementAura req(IOType io, int amount, int min, int max) {
        return new RequirementAura(io, amount, NaturesAuraAPI.TYPE_OVERWORLD, min, max);
    }

    /**
     * Resetting each chunk from an empty tag wipes its aura data. Marking it dirty makes the
     * emptied state persist.
     */
    private static void clear(Map<IAuraChunk, CompoundTag> chunks) {
        for (IAuraChunk c : chunks.keySet()) { c.deserializeNBT(new CompoundTag()); c.markDirty(); }
    }

    private static void setArea(TileAuraProvider tile, int amount) {
        // The difference is taken in long. For example, moving from 939 to −200 gives −1139, which
        // is applied as a 1139-unit input drain, while a positive difference is added as output.
        long delta = amount - tile.amount(); require(Math.abs(delta) <= Integer.MAX_VALUE, "test fixture delta fits native int API");
        tile.change((int) Math.abs(delta), delta < 0L ? IOType.INPUT : IOType.OUTPUT, false);
    }

    private static void require(boolean result, String message) { if (!result) throw new AssertionError(message); }
}
