/*
 * Runs a chain of self-checks on the ME gas input and output buses inside a live server level.
 * Both bus blocks are placed at start and at a position derived from it, and a finally block
 * always puts back the earlier block states and saved block data. Gas lives in a real chemical
 * storage cell behind a local MEStorage whose insert cap can be lowered, so a network that takes
 * back only part of the gas can be simulated. Test buses override networkStorage to reach that
 * wrapper. The checks share state in order: most of them depend on amounts that earlier steps left
 * behind. Any failed check throws AssertionError, and a full run logs one PASS line.
 */
package garsavel.modularmachinery.integration.appmek;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.AEItems;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.menu.IntContainerData;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;
import garsavel.modularmachinery.common.tiles.base.GasTankAccess;
import garsavel.modularmachinery.integration.mekanism.GasIOPlan;
import garsavel.modularmachinery.integration.mekanism.GasTickIO;
import garsavel.modularmachinery.integration.mekanism.RequirementGas;
import garsavel.modularmachinery.integration.mekanism.RequirementGasPerTick;

import java.util.List;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.registries.ForgeRegistries;

public final class MEGasBusRegressionChecks {

    private MEGasBusRegressionChecks() {
    }

    public static void run(final ServerLevel level, final BlockPos start) {
        final BlockPos inputPos = start;
        final BlockPos outputPos = start.m_122029_();
        final BlockState oldInput = level.m_8055_(inputPos);
        final BlockState oldOutput = level.m_8055_(outputPos);
        // Both snapshots are taken before the try block, so the finally block can restore the data
        // even if placing a block or a cast fails.
        final CompoundTag oldInputData = BlockDataSnapshot.take(level, inputPos);
        final CompoundTag oldOutputData = BlockDataSnapshot.take(level, outputPos);
        try {
            final Block inputBlock = RegistryMEBlocks.all().get("blockmegasinputbus").get();
            final Block outputBlock = RegistryMEBlocks.all().get("blockmegasoutputbus").get();
            level.m_7731_(inputPos, inputBlock.m_49966_(), 3);
            level.m_7731_(outputPos, outputBlock.m_49966_(), 3);
            final MEGasBus input = (MEGasBus) level.m_7702_(inputPos);
            final MEGasBus output = (MEGasBus) level.m_7702_(outputPos);
            // The placed bus blocks are the real block entities; their direction flags must match
            // the registrations, or no later check means anything.
            require(input != null && output != null && input.isInput() && !output.isInput(),
                    "real gas block entities register and place");

            final RequirementGas hydrogen = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 100L, 1F);
            final RequirementGas oxygen = new RequirementGas(IOType.INPUT, "mekanism:oxygen", 100L, 1F);
            final Item cellItem = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("appmek", "chemical_storage_cell_1k"));
            require(cellItem != null && cellItem != Items.f_41852_, "Applied Mekanistics cell item exists");
            final ItemStack cellStack = new ItemStack(cellItem);
            // Opens the cell's own inventory for the loose stack, so every insert and extract
            // below hits real cell storage and not a grid.
            final StorageCell storage = StorageCells.getCellInventory(cellStack, null);
            require(storage != null, "real chemical cell inventory opens");
            final IActionSource source = IActionSource.ofMachine(input);
            // Stores 20,000 of hydrogen and 20,000 of oxygen, and requires both to be fully
            // accepted as separate keys; the buses then draw from this stock.
            require(storage.insert(MekanismKey.of(hydrogen.asStack()), 20_000L, Actionable.MODULATE, source)
                    == 20_000L
                    && storage.insert(MekanismKey.of(oxygen.asStack()), 20_000L, Actionable.MODULATE, source)
                    == 20_000L, "cell stores distinct gas keys");

            // Extraction passes straight through to the cell, but insertion is clamped to
            // insertLimit. A bus can therefore always fill up, while its returns can be cut short
            // on purpose.
            final class LimitedStorage implements MEStorage {
                long insertLimit = Long.MAX_VALUE;

                @Override
                public Component getDescription() {
                    return Component.m_237113_("real cell behind controlled network capacity");
                }

                @Override
                public long insert(final AEKey key, final long amount, final Actionable mode,
                                   final IActionSource action) {
                    return storage.insert(key, Math.min(amount, insertLimit), mode, action);
                }

                @Override
                public long extract(final AEKey key, final long amount, final Actionable mode,
                                    final IActionSource action) {
                    return storage.extract(key, amount, mode, action);
                }
            }
            final LimitedStorage network = new LimitedStorage();
            // Unplaced bus with the input registration and position that talks only to the limited
            // wrapper; it is never put in the level.
            final MEGasBus bus = new MEGasBus(GasBusRegistration.INPUT, inputPos, inputBlock.m_49966_(), true) {
                @Override
                protected MEStorage networkStorage() {
                    return network;
                }
            };
            bus.configure(0, hydrogen.asStack());
            require(bus.transfer() && bus.stored(0).getAmount() == 8_000L, "input fills to source capacity");
            // With the cap at 300, swapping slot 0 to oxygen can return only 300 of the 8,000
            // hydrogen. The slot must keep 7,700 hydrogen and must not take on oxygen.
            network.insertLimit = 300L;
            bus.configure(0, oxygen.asStack());
            bus.transfer();
            require(bus.stored(0).isTypeEqual(hydrogen.asStack()) && bus.stored(0).getAmount() == 7_700L,
                    "partial return preserves old gas and refuses overwrite");
            network.insertLimit = Long.MAX_VALUE;
            // With the cap lifted, one transfer returns the remaining 7,700 hydrogen and then
            // fills the slot with 8,000 oxygen.
            bus.transfer();
            require(bus.stored(0).isTypeEqual(oxygen.asStack()) && bus.stored(0).getAmount() == 8_000L,
                    "new gas loads only after full return");
            // Slot 8 now holds 8,000 hydrogen, and most checks below depend on that amount.
            bus.configure(8, hydrogen.asStack());
            bus.transfer();
            require(bus.stored(8).getAmount() == 8_000L, "all nine cells participate");
            bus.configure(0, GasStack.EMPTY);
            bus.transfer();
            require(bus.stored(0).isEmpty(), "clearing configuration returns contents");

            // Hands the test bus's tag to the placed input bus. The next check requires the same
            // settings and slot 8's 8,000 hydrogen on the placed bus.
            input.m_142466_(bus.m_187482_());
            final CompoundTag settings = input.downloadSettings();
            require(settings.equals(bus.downloadSettings()) && input.stored(8).getAmount() == 8_000L,
                    "contents and ghost config persist");
            require(!input.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()
                    && !input.getCapability(ForgeCapabilities.FLUID_HANDLER).isPresent(),
                    "gas bus upgrades are not item/fluid recipe inputs");
            final IGasHandler handler = input.getCapability(Capabilities.GAS_HANDLER)
                    .orElseThrow(IllegalStateException::new);
            // Slot 8 holds hydrogen, yet an external extract of 1 must come back empty, so other
            // mods can't drain input buffers.
            require(handler.getTanks() == 9
                    && handler.extractChemical(8, 1L, Action.EXECUTE).isEmpty(),
                    "external extraction cannot steal input gas");

            // One capacity card in upgrade slot 0 raises capacity from 8,000 to 32,000.
            input.getUpgrades().setItemDirect(0, AEItems.CAPACITY_CARD.stack());
            require(input.capacity() == 32_000, "capacity card multiplies capacity by four");
            final GasTankAccess tank = input.gasTanks().get(0);
            // Writes 25,000 straight into tank 0 while the card allows 32,000. After the card is
            // removed, capacity falls to 8,000, but the stored amount must stay 25,000.
            tank.setGasTag(hydrogen.asStack(25_000L).write(new CompoundTag()));
            input.getUpgrades().setItemDirect(0, ItemStack.f_41583_);
            require(input.capacity() == 8_000 && input.stored(0).getAmount() == 25_000L,
                    "capacity downgrade retains paid gas");
            // The server view is wrapped for sending and a blank client array is wrapped for
            // receiving. Each value sent is cast to short, as the vanilla packet would do, then
            // reassembled on the receiving side.
            final ContainerData data = MenuMEGasBus.dataFor(input);
            final SimpleContainerData clientData = new SimpleContainerData(data.m_6499_());
            final IntContainerData wire = new IntContainerData(data);
            final IntContainerData receive = new IntContainerData(clientData);
            // 4,000,000,001 does not fit in an int. Its low half arrives as the signed int
            // -294,967,295 and Integer.toUnsignedLong turns it back into 4,000,000,001. The high
            // half is 0. Fields 2 and 3 are the halves for slot 0.
            tank.setGasTag(hydrogen.asStack(4_000_000_001L).write(new CompoundTag()));
            for (int index = 0; index < wire.m_6499_(); ++index) {
                receive.m_8050_(index, (short) wire.m_6413_(index));
            }
            final long synced = Integer.toUnsignedLong(clientData.m_6413_(2))
                    | ((long) clientData.m_6413_(3) << 32);
            require(synced == 4_000_000_001L, "gas amount survives vanilla short-word menu sync");
            // Empties slot 0 so that only slot 8's 8,000 hydrogen counts toward the recipe checks
            // below.
            tank.clearGas();

            final DynamicMachine machine = new DynamicMachine("me_gas_regression", "Gas", new MachinePattern());
            final MachineContext context = new MachineContext(level, inputPos, Direction.NORTH, machine,
                    new MachineVariables(), machine.getPattern());
            // inputPos is listed twice, so the same bus is seen through two component entries.
            context.overrideComponentPositions(List.of(inputPos, outputPos, inputPos));
            // Two requirements of 5,000 each need 10,000 against 8,000 stored. The plan must fail
            // even with the duplicated position, and slot 8 must stay untouched.
            final RequirementGas large = new RequirementGas(IOType.INPUT, "mekanism:hydrogen", 5_000L, 1F);
            require(!GasIOPlan.inputs(context, List.of(large, large), 1).valid()
                    && input.stored(8).getAmount() == 8_000L, "shared gas reservation prevents overbooking");
            // 100 × 2 = 200 is taken from slot 8, leaving 7,800.
            require(hydrogen.consume(context, 2) && input.stored(8).getAmount() == 7_800L,
                    "machine consumes a real ME input cache internally");
            final RequirementGas emitted = new RequirementGas(IOType.OUTPUT, "mekanism:oxygen", 100L, 1F);
            // 100 × 3 = 300 oxygen lands in output slot 0.
            require(emitted.produce(context, 3) == 300 && output.stored(0).getAmount() == 300L,
                    "machine fills ME output cache");
            // Unplaced output-side bus on the same limited wrapper. Loading the placed output
            // bus's tag gives it the 300 oxygen.
            final MEGasBus outBus = new MEGasBus(GasBusRegistration.OUTPUT, outputPos, outputBlock.m_49966_(), false) {
                @Override
                protected MEStorage networkStorage() {
                    return network;
                }
            };
            outBus.m_142466_(output.m_187482_());
            // Only 50 of the 300 is accepted, so 250 must stay in the buffer.
            network.insertLimit = 50L;
            outBus.transfer();
            require(outBus.stored(0).getAmount() == 250L, "output keeps network-rejected remainder");
            network.insertLimit = Long.MAX_VALUE;
            outBus.transfer();
            require(outBus.stored(0).isEmpty(), "output drains to real cell");

            // The placed input bus uses its own networkStorage, not the wrapper, and here transfer
            // must report false without losing any contents.
            require(!input.transfer(), "offline grid preserves contents");
            final RequirementGasPerTick rate = new RequirementGasPerTick(IOType.INPUT, "mekanism:hydrogen", 200L);
            // 200 per tick × 2 = 400 is taken from slot 8, so 7,800 falls to 7,400.
            final GasTickIO.Plan tick = GasTickIO.plan(context, List.of(rate), 2);
            require(tick.valid() && tick.execute() && input.stored(8).getAmount() == 7_400L,
                    "per-tick gas planner sees all ME buffers");

            // The two unplaced buses are outside the level, so putting back blocks in finally
            // never reaches their grid nodes; they are destroyed here.
            bus.getMainNode().destroy();
            outBus.getMainNode().destroy();
            Modularmachinery.LOG.info("[MMCE][me-gas-bus-regression] PASS: real chemical cell keys/transfers, "
                    + "nine buffers, partial returns/no overwrite, capacity/NBT/settings/64-bit menu sync, "
                    + "external direction, shared reservations, recipe input/output and per-tick IO");
        } finally {
            // Block states are restored first, and the saved data is loaded into whatever block
            // entity that creates.
            level.m_7731_(inputPos, oldInput, 3);
            level.m_7731_(outputPos, oldOutput, 3);
            BlockDataSnapshot.load(level, inputPos, oldInputData);
            BlockDataSnapshot.load(level, outputPos, oldOutputData);
        }
    }

    private static void require(final boolean ok, final String message) {
        if (!ok) throw new AssertionError(message);
    }
}
