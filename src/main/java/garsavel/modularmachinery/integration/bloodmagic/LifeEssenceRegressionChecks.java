/*
 * Runs an in-world self-test of the life essence integration against real tiles, a real bound
 * blood orb and its soul network, and stops on the first failed assertion. Four blocks are placed
 * in a row along x from the origin: the controller, the factory controller, and the input and
 * output providers. The test writes a temporary machine and recipe under a unique id and reloads
 * them. It then drives the private ticker steps of both controllers through reflection for
 * one-shot and per-tick requirements, and checks output priority and JSON rejection. The `finally`
 * block deletes the files, reloads, and restores whatever blocks stood there before.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;

import wayoftime.bloodmagic.common.item.BloodMagicItems;
import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;

public final class LifeEssenceRegressionChecks {
    private LifeEssenceRegressionChecks() {}

    /**
     * Throws `AssertionError` from `require` or the parser loop, or any I/O or reflection
     * exception. The world is restored in every case.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Array index i is also the x offset from `origin`, so the input provider sits at +2 and
        // the output at +3.
        Block[] blocks = {
                RegistryBlocks.blockController.get(),
                RegistryBlocks.blockFactoryController.get(),
                RegistryModularMagicBlocks.blockLifeEssenceProviderInput.get(),
                RegistryModularMagicBlocks.blockLifeEssenceProviderOutput.get()
        };
        // Captured per position before replacement, so the `finally` block can put each block and
        // its data back.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        // The random suffix keeps the temporary machine and recipe files from colliding with
        // existing definitions; hyphens are stripped from the UUID.
        String id = "lifeessence_regression_" + UUID.randomUUID().toString().replace("-", "");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        Path recipeFile = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        try {
            for (int i = 0; i < blocks.length; i++) {
                before[i] = level.m_8055_(origin.m_7918_(i, 0, 0));
                tags[i] = BlockDataSnapshot.take(level, origin.m_7918_(i, 0, 0));
                // Each position is snapshotted right before it is overwritten. If placement fails
                // partway, only the positions already captured are non-null and restored.
                level.m_7731_(origin.m_7918_(i, 0, 0), blocks[i].m_49966_(), 3);
            }
            TileLifeEssenceProvider input = (TileLifeEssenceProvider) level.m_7702_(origin.m_7918_(2, 0, 0));
            TileLifeEssenceProvider output = (TileLifeEssenceProvider) level.m_7702_(origin.m_7918_(3, 0, 0));
            // With no orb in the slot, the provider reports zero capacity.
            require(input != null && output != null && input.capacity() == 0, "real tiles and no capacity without an orb");
            // Loading an empty tag mimics old saves with no orb data; the single orb slot must
            // survive it.
            input.m_142466_(new CompoundTag());
            require(input.orbInventory().getSlots() == 1 && input.capacity() == 0,
                    "empty legacy NBT keeps the orb slot");
            ItemStack orb = new ItemStack(BloodMagicItems.MASTER_BLOOD_ORB.get());
            UUID owner = UUID.randomUUID();
            // Binds the orb to a random owner, so the provider resolves a fresh soul network that
            // belongs to no real player.
            orb.m_41784_().m_128365_("binding", new Binding(owner, "MMCE regression").serializeNBT());
            input.orbInventory().setStackInSlot(0, orb.m_41777_());
            output.orbInventory().setStackInSlot(0, orb.m_41777_());
            SoulNetwork network = input.network();
            // The master orb holds 1,000,000 LP and the provider buffers one tenth of that:
            // 100,000.
            require(network != null && input.capacity() == 100_000 && input.orbCapacity() == 1_000_000,
                    "real bound orb resolves network and source one-tenth capacity");
            // Starting with 200,000 LP, one tick should fill the 100,000 buffer and leave the
            // network at 100,000.
            network.setCurrentEssence(200_000);
            input.tick();
            require(input.amount() == 100_000 && network.getCurrentEssence() == 100_000,
                    "network refill pays LP exactly once without damaging owner");
            // A second tick with a full buffer must not draw from the network again.
            input.tick();
            require(network.getCurrentEssence() == 100_000, "full buffer never syphons twice");
            // The output provider returns LP to the network. With the network at its 1,000,000
            // cap, all 1000 stay buffered.
            output.add(1000, false);
            network.setCurrentEssence(1_000_000);
            output.tick();
            require(output.amount() == 1000, "full soul network preserves rejected LP");
            // The network has 400 of headroom, so 400 goes back and 600 stays buffered.
            network.setCurrentEssence(1_000_000 - 400);
            output.tick();
            require(output.amount() == 600 && network.getCurrentEssence() == 1_000_000,
                    "partial network return keeps remainder");
            // An empty network takes the remaining 600 exactly, leaving the buffer at 0.
            network.setCurrentEssence(0);
            output.tick();
            require(output.amount() == 0 && network.getCurrentEssence() == 600,
                    "remaining LP returns exactly");
            // Saves, drains, then reloads the tag. The buffered 100,000 and the orb binding must
            // come back from NBT alone.
            CompoundTag saved = input.m_187482_();
            input.take(Long.MAX_VALUE, false);
            input.m_142466_(saved);
            require(input.amount() == 100_000 && input.network() == network,
                    "orb binding and cached LP persist");
            // Taking the orb out drops capacity to zero but must keep LP that was already paid
            // for.
            input.orbInventory().setStackInSlot(0, ItemStack.f_41583_);
            input.tick();
            require(input.amount() == 100_000 && input.capacity() == 0, "removing orb preserves paid cache");
            input.orbInventory().setStackInSlot(0, orb.m_41777_());
            // The orb slot rejects an ordinary item, and the tile exposes no item handler
            // capability that recipes could pull from.
            require(!input.orbInventory().isItemValid(0, new ItemStack(Items.f_41905_)) &&
                            !input.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(),
                    "orb slot rejects ordinary items and never supplies recipe ingredients");
            // A fake player positioned at the origin is used so the menu's validity check can pass
            // without a real client.
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LPMenuTest"));
            player.m_6034_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
            MenuLifeEssence menu = MenuLifeEssence.forTile(0, player.m_150109_(), input);
            // Expects 37 slots, a valid menu for the player, a bound orb, and the full 100,000
            // amount carried through the menu's data.
            require(menu.f_38839_.size() == 37 && menu.m_6875_(player) && menu.bound() &&
                            menu.amount() == 100_000, "orb menu binds real tile, slots, owner status and full integer data");
            // Shift-clicking slot 0 must move the orb out of the provider, leaving its slot empty.
            require(!menu.m_7648_(player, 0).m_41619_() && input.orbInventory().getStackInSlot(0).m_41619_(),
                    "orb shift-click returns to player");
            // Scans slots from index 1 upward for the first one the slot check reports, and treats
            // that as where the orb landed.
            int orbSlot = -1;
            for (int i = 1; i < menu.f_38839_.size(); i++) {
                if (menu.m_38853_(i).m_6657_()) {
                    orbSlot = i;
                    break;
                }
            }
            // Shift-clicking that slot must move the orb back into the provider as a stack of
            // exactly one.
            require(orbSlot > 0 && !menu.m_7648_(player, orbSlot).m_41619_() &&
                            input.orbInventory().getStackInSlot(0).m_41613_() == 1,
                    "orb shift-click returns to provider with limit one");
            // The break inventory must still carry the orb's NBT, which includes its binding.
            require(input.getBreakInventory().getStackInSlot(0).m_41782_(),
                    "break inventory preserves bound orb NBT");

            // Minimal machine: parallelizable with parallelism 2 and a single stone part, so every
            // run batches two copies.
            Files.writeString(machineFile, "{\"parallelizable\":true,\"parallelism\":2,\"parts\":" +
                    "[{\"x\":1,\"elements\":\"minecraft:stone\"}]}");
            // Recipe lasting 2 ticks that takes 100 LP and produces 40 LP per copy. `perTick` is
            // added later for each pass.
            JsonObject source = JsonParser.parseString("" +
                            "{\"recipeTime\":2,\"parallelized\":true,\"requirements\":[\n" +
                            "  {\"type\":\"modularmachinery:lifeessence\",\"io-type\":\"input\",\"amount\":100},\n" +
                            "  {\"type\":\"modularmachinery:lifeessence\",\"io-type\":\"output\",\"amount\":40}]}\n")
                    .getAsJsonObject();
            source.addProperty("machine", id);
            source.addProperty("registryName", id);
            // the ticker steps are private, so they are driven through reflection
            Method start = MachineTicker.class.getDeclaredMethod("tryStart",
                    TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method tick = MachineTicker.class.getDeclaredMethod("advance",
                    TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method fstart = FactoryTicker.class.getDeclaredMethod("startOneRecipe",
                    TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            Method ftick = FactoryTicker.class.getDeclaredMethod("tickThread",
                    FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class,
                    MachineContext.class, List.class);
            // All four private ticker steps are made callable before any of them is invoked.
            for (Method m : List.of(start, tick, fstart, ftick)) m.setAccessible(true);
            TileController controller = (TileController) level.m_7702_(origin);
            controller.setMachineName(id);
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin.m_7918_(1, 0, 0));
            factory.setMachineName(id);
            // Four passes cover one-shot and per-tick requirements, each on the ordinary
            // controller and on the factory controller.
            for (boolean rate : List.of(false, true)) {
                for (boolean useFactory : List.of(false, true)) {
                    // Sets the same `perTick` flag on both requirements, then rewrites the recipe
                    // file and reloads, so the loader parses fresh JSON every pass.
                    source.getAsJsonArray("requirements").forEach(requirement ->
                            requirement.getAsJsonObject().addProperty("perTick", rate));
                    Files.writeString(recipeFile, source.toString());
                    MachineReloadListener.reloadNow();
                    DynamicMachine machine = MachineReloadListener.getLoader().findByName(id);
                    MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
                    require(recipe != null && recipe.requirements().size() == 2, "source LP JSON loads");
                    // An encode/decode round trip must keep the amount and the per-tick flag,
                    // checked here on the first requirement.
                    MachineRecipe remote = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
                    require(remote.requirements().get(0) instanceof RequirementLifeEssence r
                                    && r.rate() == rate && r.amount() == 100,
                            "LP snapshot retains amount and perTick");
                    // Each pass starts with 2000 LP in the input and an empty output buffer.
                    input.take(Long.MAX_VALUE, false);
                    input.add(2000, false);
                    output.take(Long.MAX_VALUE, false);
                    MachineContext context = new MachineContext(
                            level, useFactory ? origin.m_7918_(1, 0, 0) : origin, Direction.NORTH,
                            machine, new MachineVariables(), machine.getPattern());
                    // Points the context straight at the two provider tiles.
                    context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_()));
                    FactoryRecipeThread active = null;
                    if (useFactory) {
                        // The factory call is made twice with the same recipe. It must still end
                        // up with one active thread running a batch of 2.
                        factory.setFactoryCeiling(2, 2);
                        fstart.invoke(null, factory, machine, context, List.of(recipe));
                        active = factory.getFactoryRecipeThreadList().stream()
                                .filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow();
                        fstart.invoke(null, factory, machine, context, List.of(recipe));
                        require(factory.getActiveThreadCount() == 1 && active.getParallelism() == 2,
                                "factory keeps distinct recipe and batch policy");
                    } else {
                        start.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                        require(controller.hasActiveRecipe() && controller.getParallelism() == 2,
                                "ordinary LP recipe starts with batch");
                    }
                    // One-shot input is paid at start: 100 × 2 copies = 200, leaving 1800.
                    // Per-tick input has not been charged yet, so the buffer is still 2000.
                    require(input.amount() == (rate ? 2000 : 1800),
                            "rate is not prepaid and one-time input is paid once");
                    // Three iterations are guarded by `hasActiveRecipe`, so steps happen only
                    // while the recipe runs. The expected totals match two ticks of work.
                    for (int n = 0; n < 3; n++) {
                        if (useFactory) {
                            if (active.hasActiveRecipe()) ftick.invoke(null, active, factory, machine, context,
                                    List.of(recipe));
                        } else if (controller.hasActiveRecipe()) {
                            tick.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                        }
                    }
                    // Per-tick: 2 ticks × 2 copies × 100 = 400 taken, leaving 1600, and 2 × 2 × 40
                    // = 160 produced. One-shot: 2 × 40 = 80 produced, with input unchanged at
                    // 1800.
                    require(input.amount() == (rate ? 1600 : 1800) &&
                            output.amount() == (rate ? 160 : 80),
                            "ordinary/factory one-time and per-tick output counts");

                    // Two rate demands of 1000 each need 2000 together, more than the 1600 or 1800
                    // held. A non-null result (taken as failure) must leave the input untouched.
                    List<Requirement> demands = List.of(
                            new RequirementLifeEssence.Rate(IOType.INPUT, 1000),
                            new RequirementLifeEssence.Rate(IOType.INPUT, 1000));
                    require(MachineTicker.processPerTick(recipe, demands, context, 1, false) != null &&
                                    input.amount() == (rate ? 1600 : 1800),
                            "shared rate shortage never partly consumes LP");
                    // Fills the output buffer so that even a 10 LP output cannot fit. The input
                    // must then stay at the value captured in `held`.
                    output.add(Long.MAX_VALUE, false);
                    int held = input.amount();
                    require(MachineTicker.processPerTick(recipe, List.of(
                                            new RequirementLifeEssence.Rate(IOType.INPUT, 10),
                                            new RequirementLifeEssence.Rate(IOType.OUTPUT, 10)),
                                    context, 1, false) != null && input.amount() == held,
                            "output-full rate preflight preserves input");
                }
            }
            DynamicMachine machine = MachineReloadListener.getLoader().findByName(id);
            MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
            MachineContext context = new MachineContext(
                    level, origin, Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
            context.overrideComponentPositions(List.of(input.m_58899_(), output.m_58899_()));
            // Records what each `produce` call placed, to show which output was actually emitted.
            class CountedOutput extends RequirementLifeEssence {
                int placed;

                CountedOutput(int amount) { super(IOType.OUTPUT, amount); }

                @Override
                public int produce(MachineContext ctx, int copies) {
                    return placed = super.produce(ctx, copies);
                }
            }
            CountedOutput discardable = new CountedOutput(20);
            discardable.setIgnoreOutputCheck(true);
            CountedOutput required = new CountedOutput(10);
            List<Requirement> outputs = List.of(discardable, required);
            output.take(Long.MAX_VALUE, false);
            // Leaves exactly 10 LP of room in the output buffer.
            output.add(output.capacity() - 10, false);
            // The discardable 20 must not claim the room. The mandatory 10 fits, and out of 5
            // requested copies only 1 fits in 10 LP.
            require(required.outputFailure(context, outputs, 1) == null &&
                            required.getMaxParallelism(context, 5, outputs) == 1,
                    "discardable LP never steals mandatory output reservation or reduces its batch");
            // Although the discardable output is listed first, the mandatory 10 must be placed and
            // the discardable output gets nothing.
            MachineTicker.emitOutputs(recipe, outputs, context, 1);
            require(required.placed == 10 && discardable.placed == 0 && output.amount() == output.capacity(),
                    "mandatory LP emits before a leading discardable output");
            RequirementLifeEssence.Rate discardedRate = new RequirementLifeEssence.Rate(IOType.OUTPUT, 20);
            discardedRate.setIgnoreOutputCheck(true);
            // Reopens 10 LP of room. The per-tick pass must succeed by putting the mandatory 10
            // there and dropping the discardable 20.
            output.take(10, false);
            require(MachineTicker.processPerTick(recipe, List.of(
                                    discardedRate,
                                    new RequirementLifeEssence.Rate(IOType.OUTPUT, 10)),
                            context, 1, false) == null && output.amount() == output.capacity(),
                    "rate outputs reserve mandatory LP before discardable LP");

            LifeEssenceRequirementType parser = new LifeEssenceRequirementType();
            // Each string must be rejected: a negative amount, a fraction, 2147483648 (one above
            // the int maximum), and a non-boolean `perTick`.
            for (String invalid : List.of("{\"amount\":-1}", "{\"amount\":1.5}", "{\"amount\":2147483648}",
                    "{\"amount\":1,\"perTick\":\"yes\"}")) {
                try {
                    parser.createRequirement(IOType.INPUT, JsonParser.parseString(invalid).getAsJsonObject());
                    // Reached only if parsing did not throw; the empty catch treats a
                    // `JsonParseException` as the expected outcome.
                    throw new AssertionError("invalid LP JSON accepted");
                } catch (JsonParseException expected) {
                }
            }
            Modularmachinery.LOG.info("[MMCE][lifeessence-regression] PASS: native Blood Magic orb/soul network refill and partial returns, capacity/NBT, source JSON and snapshots, ordinary+factory batch counts, one-shot and per-tick IO, shared shortage/output-full no partial LP payment, mandatory output priority over discardable output");
        } finally {
            // Cleanup runs after a pass or a failure: the temporary files go, and the reload drops
            // the test machine and recipe.
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(recipeFile);
            MachineReloadListener.reloadNow();
            for (int i = 0; i < blocks.length; i++) {
                // Only positions captured before placement are restored, each with its saved block
                // data.
                if (before[i] != null) {
                    BlockDataSnapshot.restore(level, origin.m_7918_(i, 0, 0), before[i], tags[i]);
                }
            }
        }
    }

    /**
     * Turns a false condition into an `AssertionError` carrying the message, which ends `run` and
     * triggers its `finally` cleanup.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }
}
