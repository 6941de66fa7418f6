/*
 * Runs an in-world regression sequence for the starlight and constellation integration on a server
 * level. It places six blocks in a row at x offsets 0 to 5 from origin, puts an extra block above
 * the input and places a passive input far above origin. Ordered require checks then cover network
 * links, intensity caps, decay and NBT, recipe requirements, moon phases, JSON parsing and
 * snapshots, and both controller lifecycles. The first failing check throws an AssertionError.
 * Many checks depend on the state left by earlier ones, so their order matters. The finally block
 * always puts back the level time, the sky state, the replaced blocks and their saved block entity
 * data.
 */
package garsavel.modularmachinery.integration.astral;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.astralsorcery.common.base.MoonPhase;
import garsavel.astralsorcery.common.constellation.ConstellationRegistry;
import garsavel.astralsorcery.common.constellation.IWeakConstellation;
import garsavel.astralsorcery.common.constellation.SkyHandler;
import garsavel.astralsorcery.common.constellation.world.WorldContext;
import garsavel.astralsorcery.common.starlight.StarlightNetworkHelper;
import garsavel.astralsorcery.common.starlight.WorldNetworkHandler;
import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public final class AstralRegressionChecks {
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The array index is also the x offset where each block is placed. Later casts rely on
        // input at 2, output at 3, detector at 4 and energy hatch at 5.
        Block[] blocks = {RegistryBlocks.blockController.get(), RegistryBlocks.blockFactoryController.get(),
                RegistryModularMagicBlocks.blockStarlightProviderInput.get(),
                RegistryModularMagicBlocks.blockStarlightProviderOutput.get(),
                RegistryModularMagicBlocks.blockConstellationProvider.get(), RegistryBlocks.energyInputHatch.get()};
        BlockState[] before = new BlockState[blocks.length];
        // Both states are read before anything changes so that finally can put them back.
        BlockState roofBefore = level.m_8055_(origin.m_7918_(2, 1, 0));
        BlockPos passivePos = origin.m_7918_(8, 120, 0);
        BlockState passiveBefore = level.m_8055_(passivePos);
        // Block entity data of every replaced position, kept by empty() and loaded back in finally.
        Map<BlockPos, CompoundTag> data = new HashMap<>();
        long time = level.m_46468_();
        try {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
            // If this loop throws partway, the later entries of before stay null, and finally
            // skips those positions.
            for (int i = 0; i < blocks.length; i++) {
                BlockPos at = origin.m_7918_(i, 0, 0);
                before[i] = level.m_8055_(at);
                // Saving first means the block entity data can be reloaded after the original
                // block is restored.
                empty(level, at, data);
                level.m_7731_(at, blocks[i].m_49966_(), 3);
            }
            empty(level, origin.m_7918_(2, 1, 0), data);
            level.m_7731_(origin.m_7918_(2, 1, 0), Blocks.f_50069_.m_49966_(), 3);
            // A null result passes the cast, which is why the next check tests for null. A tile of
            // the wrong class would throw ClassCastException here instead.
            TileStarlightProvider.Input input = (TileStarlightProvider.Input) level.m_7702_(origin.m_7918_(2, 0, 0));
            TileStarlightProvider.Output output = (TileStarlightProvider.Output) level.m_7702_(origin.m_7918_(3, 0, 0));
            TileConstellationProvider detector = (TileConstellationProvider) level.m_7702_(origin.m_7918_(4, 0, 0));
            TileEnergyHatch energy = (TileEnergyHatch) level.m_7702_(origin.m_7918_(5, 0, 0));
            require(input != null && output != null && detector != null, "native tiles registered");
            // Each provider is ticked once before graph membership is asserted.
            input.tick();
            output.tick();
            WorldNetworkHandler handler = StarlightNetworkHelper.getHandler(level);
            require(handler != null && handler.hasNode(input.m_58899_()) && handler.hasNode(output.m_58899_()),
                    "both providers join actual Astral graph");
            // Linking is done in both directions with a null player: output to input for the
            // directed link, and input to output for the saved reciprocal record.
            require(output.tryLinkBlock(null, input.m_58899_()) && input.tryLinkBlock(null, output.m_58899_()),
                    "native directed link and reciprocal metadata");

            int beforeNetwork = input.stored();
            output.offer(1.0);
            handler.tick(level);
            // Example: if before is 0, one handler tick after offering 1.0 must leave a value from
            // 1 to 200.
            require(input.stored() > beforeNetwork && input.stored() - beforeNetwork <= 200,
                    "actual network delivers output with transmission loss: before=" + beforeNetwork + ", after=" + input.stored());
            // NaN and infinity are fed first, then the largest finite double. Afterwards stored
            // must be exactly 10000, so the bad values must not poison the total and the huge
            // finite value must clamp to the cap.
            input.receiveStarlight(Double.NaN, null);
            input.receiveStarlight(Double.POSITIVE_INFINITY, null);
            input.receiveStarlight(Double.MAX_VALUE, null);
            require(input.stored() == 10000,
                    "finite input clamps to source capacity");
            // The tag is taken at 10000 before the decay tick, so reloading it proves NBT restores
            // the pre-decay value.
            CompoundTag saved = input.m_187482_();
            input.tick();
            // 10000 minus 5 percent gives 9500 after a single tick.
            require(input.stored() == 9500,
                    "covered input decays by source 5 percent");
            input.m_142466_(saved);
            require(input.stored() == 10000, "input NBT restores intensity");
            CompoundTag outputSaved = output.m_187482_();
            // Even though 1.0 was offered earlier, reloading saved data must leave production at
            // 0.
            output.m_142466_(outputSaved);
            require(output.getStarlightProduction() == 0.0D, "NBT reload cannot restore stale production");
            output.onChunkUnloaded();
            require(!handler.hasNode(output.m_58899_()), "unload removes source and cannot generate forever");
            // onLoad followed by a tick must put the source back in the graph. After that, the
            // link has to be made again.
            output.onLoad();
            output.tick();
            require(handler.hasNode(output.m_58899_()), "reload registers source again");
            require(output.tryLinkBlock(null, input.m_58899_()), "saved link can be restored");
            ResourceLocation previousConstellation = output.getAttunedConstellationKey();
            output.cycleConstellation();
            require(!Objects.equals(previousConstellation, output.getAttunedConstellationKey()),
                    "output attunement can change");
            output.tick();

            // Parts are added for indices 2 to 5 only. Only the starlight input at index 2 gets
            // the "input" tag, so a selector that names no tag used here matches nothing.
            MachinePattern pattern = new MachinePattern();
            for (int i = 2; i < blocks.length; i++) {
                pattern.addPart(new MachinePattern.Part(i, 0, 0,
                        "minecraft:stone", i == 2 ? "input" : "other"));
            }
            DynamicMachine machine = new DynamicMachine("astral_regression", "Astral regression", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine,
                    new MachineVariables(), pattern);
            // The pattern's own positions are replaced with the four real tile positions, so
            // requirements look at these tiles.
            context.overrideComponentPositions(List.of(
                    input.m_58899_(), output.m_58899_(), detector.m_58899_(), energy.m_58899_()));
            RequirementStarlight in = new RequirementStarlight(IOType.INPUT, 8000F);
            RequirementStarlight out = new RequirementStarlight(IOType.OUTPUT, 4000F);
            // With 10000 stored, the 8000 threshold is met.
            require(in.canStart(context), "intensity threshold met");
            RequirementStarlight absent = new RequirementStarlight(IOType.INPUT, 1F);
            absent.setSelectorTag("missing");
            require(!absent.canStart(context), "missing selector cannot use unselected input");
            // Example: 8000 multiplied by 0.5 must give exactly 4000F and stay a
            // RequirementStarlight.
            Requirement changed = in.scaled(
                    0.5F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
            require(changed instanceof RequirementStarlight r && r.amount() == 4000F,
                    "starlight modifier preserves float intensity");
            MachineRecipe recipe = new MachineRecipe("astral_regression", "astral_regression", 2,
                    List.of(in, out), null, false, -1, "");
            // A null result from processPerTick is treated as success, and a non-null result as
            // failure. With a batch value of 64, stored must still be 10000, so an input starlight
            // requirement is a threshold and is not consumed.
            require(MachineTicker.processPerTick(recipe, recipe.requirements(), context, 64, false) == null
                    && input.stored() == 10000,
                    "batch does not multiply or consume source starlight intensity");
            // The output requirement of 4000 must publish a production of exactly 1.0.
            require(output.getStarlightProduction() == 1.0D, "source output conversion amount / 4000");
            // The private field is found by name, so renaming lastOffer makes this throw
            // NoSuchFieldException. Setting it to the level's m_46467_() value minus 3 makes the
            // last offer look three ticks old.
            Field lastOffer = TileStarlightProvider.Output.class.getDeclaredField("lastOffer");
            lastOffer.setAccessible(true);
            lastOffer.setLong(output, level.m_46467_() - 3L);
            require(output.getStarlightProduction() == 0.0D,
                    "production expires without an active recipe after two ticks");
            int held = energy.getStoredEnergy();
            // Putting 100 into the hatch means the 10 FE requirement below could be paid. held is
            // read after that so any later payment would show up as a change.
            energy.produceInternal(100, false);
            held = energy.getStoredEnergy();
            // 10001 is above the 10000 cap, so this threshold can never be met.
            RequirementStarlight impossible = new RequirementStarlight(IOType.INPUT,
                    10001.0F);
            require(MachineTicker.processPerTick(recipe, List.of(impossible,
                    new RequirementEnergy(IOType.INPUT, 10)), context, 1, false) != null
                    && energy.getStoredEnergy() == held, "missing intensity fails before FE payment");
            // Reloading the saved output data resets production to 0 first. Any non-zero value
            // afterwards would therefore come from the failing recipe.
            output.m_142466_(outputSaved);
            require(MachineTicker.processPerTick(recipe, List.of(out,
                    new RequirementEnergy(IOType.INPUT, Integer.MAX_VALUE)), context, 1, false) != null
                    && output.getStarlightProduction() == 0.0D,
                    "failed resource preflight never publishes starlight");

            WorldContext sky = SkyHandler.getContext(level);
            require(sky != null, "Astral sky handler runs on dedicated server");
            // The passive input is placed 120 blocks up and 8 to the side. One tick there must
            // give it a positive stored value.
            empty(level, passivePos, data);
            level.m_7731_(passivePos, RegistryModularMagicBlocks.blockStarlightProviderInput.get().m_49966_(), 3);
            TileStarlightProvider.Input passive = (TileStarlightProvider.Input) level.m_7702_(passivePos);
            passive.tick();
            require(passive.stored() > 0, "open-sky passive input calls actual Astral sky noise/time APIs");
            boolean activeSeen = false, inactiveSeen = false;
            // The first weak constellation in the registry is used. orElseThrow fails the run if
            // none is registered.
            IWeakConstellation cst =
                    ConstellationRegistry.getWeakConstellations().stream().findFirst().orElseThrow();
            for (int phase = 0; phase < 8; phase++) {
                // Each step moves forward one full 24000-tick day with the same offset of 18000:
                // step 0 gives 18000 and step 7 gives 186000. Ticking the sky after setting the
                // time makes the context reflect that time before it is queried.
                level.m_8615_((long) phase * 24000L + 18000L);
                sky.tick(level);
                boolean expected = sky.getConstellationHandler().isActiveCurrently(
                        cst, MoonPhase.fromWorld(level));
                require(detector.isActive(cst.getRegistryName()) == expected,
                        "detector agrees with real Astral phase query");
                activeSeen |= expected;
                inactiveSeen |= !expected;
            }
            // Across the eight steps, the constellation must be seen both active and inactive, so
            // the detector is proven to follow the phase.
            require(activeSeen && inactiveSeen, "star condition changes across actual moon phases");

            RequirementConstellation.Type type = new RequirementConstellation.Type();
            // The legacy name is built from the constellation's m_135815_() value with the prefix
            // that the parser strips.
            Requirement legacy = type.createRequirement(IOType.INPUT,
                    JsonParser.parseString("""
                    {"constellation":"astralsorcery.constellation.%s"}
                    """.formatted(cst.getRegistryName().m_135815_())).getAsJsonObject());
            MachineRecipe snapshotRecipe = new MachineRecipe("astral_regression", "snapshot", 2,
                    List.of(in, out, legacy), null, false, -1, "");
            // An encode-then-decode round trip with an empty map. The first requirement must still
            // be starlight at 8000, and the third must still be a constellation requirement.
            MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(snapshotRecipe, Map.of()));
            require(decoded.requirements().get(0) instanceof RequirementStarlight r1 && r1.amount() == 8000F
                    && decoded.requirements().get(2) instanceof RequirementConstellation,
                    "source IDs, legacy constellation name and network snapshot");
            // Each of the three bodies must be rejected with JsonParseException. The
            // AssertionError thrown inside the try is not a JsonParseException, so it escapes and
            // fails the run.
            for (String bad : List.of("""
                    {"amount":-1}""", """
                    {"amount":1e1000}""", """
                    {"amount":"5"}""")) {
                try {
                    new RequirementStarlight.Type().createRequirement(IOType.INPUT,
                            JsonParser.parseString(bad).getAsJsonObject());
                    throw new AssertionError("bad starlight JSON accepted");
                } catch (JsonParseException ignored) {
                }
            }
            try {
                // The parser rejects an OUTPUT constellation before it looks at the name, so any
                // name fails here.
                type.createRequirement(IOType.OUTPUT,
                        JsonParser.parseString("""
                        {"constellation":"discidia"}""").getAsJsonObject());
                throw new AssertionError("output constellation accepted");
            } catch (JsonParseException ignored) {
            }

            // The controller checks run after every other check, because they use the recipe,
            // context and input state built above.
            checkControllers(level, origin, machine, context, recipe);
            // The last check removes the link. The input must then list no positions, and the
            // graph must no longer route from output to input.
            require(output.tryUnlink(null, input.m_58899_()) && input.getLinkedPositions().isEmpty()
                    && !handler.getOutgoingTargets(output.m_58899_()).contains(input.m_58899_()),
                    "unlink clears graph and both saved endpoint records");
            Modularmachinery.LOG.info("[MMCE][astral-regression] PASS: native network/link/unload, intensity decay/cap/NBT, no batch consumption, output conversion, preflight protection, moon phases, JSON/snapshots and ordinary/factory lifecycle");
        } finally {
            // Restoring the time and then ticking the sky brings the sky context back in line with
            // the original time.
            level.m_8615_(time);
            WorldContext sky = SkyHandler.getContext(level);
            if (sky != null) sky.tick(level);
            level.m_7731_(passivePos, passiveBefore, 3);
            level.m_7731_(origin.m_7918_(2, 1, 0), roofBefore, 3);
            // Positions whose state was never recorded are skipped.
            for (int i = 0; i < blocks.length; i++) if (before[i] != null) level.m_7731_(origin.m_7918_(i, 0, 0), before[i], 3);
            // Block entity data is reloaded last, after the original blocks are back, so it lands
            // in the restored block entities.
            data.forEach((pos, tag) -> BlockDataSnapshot.load(level, pos, tag));
        }
    }

    /** Keeps the block entity data at pos and empties it, so that replacing the block drops nothing. */
    private static void empty(ServerLevel level, BlockPos pos, Map<BlockPos, CompoundTag> data) {
        // Only non-null snapshots are kept. A position with no data is restored by its block state
        // alone.
        CompoundTag tag = BlockDataSnapshot.take(level, pos);
        if (tag != null) {
            data.put(pos, tag);
        }
    }

    private static void checkControllers(ServerLevel level, BlockPos origin, DynamicMachine machine,
                                         MachineContext context, MachineRecipe recipe) throws Exception {
        // Adding 50 to an input that should already be at the cap must leave it at exactly 10000,
        // which the final check expects.
        TileStarlightProvider.Input input = (TileStarlightProvider.Input) level.m_7702_(origin.m_7918_(2, 0, 0));
        input.receiveStarlight(50, null);
        // The private ticker methods are looked up by name and parameter types. Renaming or
        // changing their signatures makes this throw NoSuchMethodException.
        Method start = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class,
                MachineContext.class, List.class, RecipeCraftingContext.class);
        Method tick = MachineTicker.class.getDeclaredMethod("advance", TileController.class,
                MachineContext.class, List.class, RecipeCraftingContext.class);
        Method fstart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class,
                DynamicMachine.class, MachineContext.class, List.class);
        Method ftick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class,
                TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
        for (Method m : List.of(start, tick, fstart, ftick)) m.setAccessible(true);
        TileController controller = (TileController) level.m_7702_(origin);
        controller.setMachineName(machine.getRegistryName());
        // These are static methods, so the receiver passed to invoke is null.
        start.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
        require(controller.hasActiveRecipe(), "ordinary controller starts starlight recipe");
        // At most three advance calls are made, stopping early once the recipe has finished.
        for (int i = 0; i < 3 && controller.hasActiveRecipe(); i++) {
            tick.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
        }
        require(!controller.hasActiveRecipe(), "ordinary controller completes starlight recipe");

        TileFactoryController factory = (TileFactoryController) level.m_7702_(origin.m_7918_(1, 0, 0));
        factory.setMachineName(machine.getRegistryName());
        factory.setFactoryCeiling(2, 2);
        // The recipe is started twice while the first thread is still active. The thread count
        // must stay at 1, so a running recipe is not started again in a second thread.
        fstart.invoke(null, factory, machine, context, List.of(recipe));
        var active = factory.getFactoryRecipeThreadList().stream()
                .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
        fstart.invoke(null, factory, machine, context, List.of(recipe));
        require(factory.getActiveThreadCount() == 1,
                "factory does not duplicate same recipe into another thread");
        // Only the thread found active after the first start is ticked, again at most three times.
        for (int i = 0; i < 3 && active.hasActiveRecipe(); i++) {
            ftick.invoke(null, active, factory, machine, context, List.of(recipe));
        }
        require(!active.hasActiveRecipe() && input.stored() == 10000,
                "factory finishes without consuming intensity");
    }

    /**
     * AssertionError is an Error, so the JsonParseException handlers in run don't catch it, and it
     * passes through finally to the caller.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
