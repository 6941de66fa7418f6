/*
 * Places each ME fluid bus in the world at a test position, fills all five upgrade slots with
 * capacity cards and checks the resulting tank capacity, drain behaviour, menu sync, and save/load
 * recovery. run drives checkBus once per bus kind, and checkBus calls the drain and menu helpers
 * in a fixed order because each helper expects the tank contents the previous step left behind.
 * Every check goes through require, which throws on the first failure. The finally block in
 * checkBus always puts back the block that was at the test position before the check.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.RegistryObject;

/**
 * Gates the ME fluid-IO buses' AE2 capacity-card behavior. The chain visits all
 * five slots, grows every tank to EXACTLY the advertised 8×4^5 cap, round-trips
 * both the server container and the read-only client view through a 32-bit sync
 * packet and its stored-data getters, proves the aggregate drain keeps
 * water/lava/NBT buffers and picks the first MATCHING fluid, and survives
 * removal/save/load recalculation.
 */
public final class MEFluidUpgradeRegressionChecks {
    /**
     * Matches the AE2 upgrade-slot count, the maximum installable capacity cards, and the number
     * of cards inserted and later extracted.
     */
    private static final int UPGRADE_SLOTS = 5;
    /**
     * Five cards multiply the base 8000 by 4 five times: 4^5 = 1024, so 8000 * 1024 = 8,192,000.
     */
    private static final int EXPECTED_CAPACITY = 8000 * 1024;

    private MEFluidUpgradeRegressionChecks() {
    }

    /**
     * The input bus is checked first, then the output bus at a second position. The PASS line is
     * logged only if neither check throws.
     */
    public static void run(ServerLevel level, BlockPos origin) {
        checkBus(level, origin, "blockmefluidinputbus", MEFluidInputBus.class);
        checkBus(level, origin.m_7918_(2, 0, 0), "blockmefluidoutputbus", MEFluidOutputBus.class);
        Modularmachinery.LOG.info("[MMCE][regression] ME fluid upgrade PASS: five slots, capacity multiplier, card restrictions, NBT, 32-bit menu packet roundtrip");
    }

    private static <T extends MEFluidBus> void checkBus(ServerLevel level, BlockPos pos, String id, Class<T> type) {
        // The prior state and block data are captured before the try, so the finally block can
        // restore them even if placement fails.
        BlockState previous = level.m_8055_(pos);
        CompoundTag previousData = BlockDataSnapshot.take(level, pos);
        try {
            level.m_7471_(pos, false);
            Block block = RegistryMEBlocks.all().get(id).get();
            level.m_7731_(pos, block.m_49966_(), 3);
            require(type.isInstance(level.m_7702_(pos)), id + " tile missing");
            T bus = type.cast(level.m_7702_(pos));
            // The bus must report the IO direction that matches its kind
            require(bus.getIOType() == (bus instanceof MEFluidInputBus ? IOType.INPUT : IOType.OUTPUT),
                    id + " is not exposed as the correct machine-component direction");

            // A null handler fails the require on the next line instead of throwing a
            // NullPointerException.
            IFluidHandler fluidHandler = bus.getCapability(ForgeCapabilities.FLUID_HANDLER).orElse(null);
            require(fluidHandler != null && fluidHandler.getTanks() == 9, id + " does not expose all nine tanks to machine requirements");
            IUpgradeInventory upgrades = bus.getUpgrades();
            IItemHandler handler = upgrades.toItemHandler();
            require(handler.getSlots() == UPGRADE_SLOTS, id + " does not expose five upgrade slots");
            // The break inventory must be the installed-card inventory itself.
            IItemHandler exposed = bus.getBreakInventory();
            require(exposed != null && exposed.getSlots() == UPGRADE_SLOTS,
                    id + " does not expose its AE2 upgrade inventory to the block drop path");
            ItemStack card = AEItems.CAPACITY_CARD.stack();
            int max = Upgrades.getMaxInstallable(AEItems.CAPACITY_CARD, bus.getVisualItemStack().m_41720_());
            require(max == UPGRADE_SLOTS, id + " AE2 registration exposes max=" + max);
            // A non-capacity upgrade must be rejected.
            require(!handler.insertItem(0, AEItems.SPEED_CARD.stack(), true).m_41619_(), id + " accepts an unregistered speed card");
            for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
                // A fresh copy goes in on each pass, so the shared card stack is never handed to
                // the inventory. An empty remainder means the card was taken.
                ItemStack remainder = handler.insertItem(slot, card.m_41777_(), false);
                require(remainder.m_41619_(), id + " rejected capacity card in slot " + slot);
            }
            require(bus.getInstalledUpgrades(AEItems.CAPACITY_CARD) == UPGRADE_SLOTS, id + " installed-card count is wrong");
            // Reading a card back through the break inventory shows that it sees the same contents
            // as the upgrade handler.
            require(exposed.getStackInSlot(0).m_150930_(AEItems.CAPACITY_CARD.m_5456_()),
                    id + " exposed upgrade inventory is not the installed-card inventory");

            // The advertised contract is base 8000 multiplied by 4 per card, i.e. 1024x at
            // five cards.
            require(bus.tankAt(0).getCapacity() == EXPECTED_CAPACITY, id + " capacity did not become 8000 * 4^5");
            for (int slot = 0; slot < MEFluidBus.TANKS; slot++) {
                require(bus.tankAt(slot).getCapacity() == EXPECTED_CAPACITY, id + " tank capacity differs at " + slot);
            }
            // Tank 0 is filled far above the 8000 base capacity, and tank 8 exactly to the
            // upgraded cap. Both must survive the card removal below.
            bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 250_000));
            bus.tankAt(8).setFluid(new FluidStack(Fluids.f_76195_, EXPECTED_CAPACITY));
            // On return the tanks are back to this setup: tank 0 holds 250,000 water, tank 8 is
            // full of lava, and the others are empty.
            checkAggregateDrainDoesNotLoseMixedFluids(bus);
            if (bus instanceof MEFluidInputBus input) {
                // Only the input bus has configured fluids. The client check later expects this
                // slot to report the full capacity, not 1.
                input.setConfiguredFluid(0, new FluidStack(Fluids.f_76193_, 1));
            }
            // The menu check starts from 250,000 water in tank 0 and restores that amount before
            // returning.
            checkMenuPackets(level, bus);

            // Inserting a sixth card while all slots are full must be rejected.
            ItemStack rejected = handler.insertItem(0, card.m_41777_(), false);
            require(!rejected.m_41619_(), id + " accepted a sixth card");
            // The snapshot is taken with five cards installed and both tanks still filled.
            CompoundTag saved = bus.m_187482_();
            for (int slot = 0; slot < UPGRADE_SLOTS; slot++) {
                handler.extractItem(slot, 1, false);
            }
            // With no cards, capacity falls back to 8000 even though tank 0 still holds 250,000.
            require(bus.getInstalledUpgrades(AEItems.CAPACITY_CARD) == 0 && bus.tankAt(0).getCapacity() == 8000, id + " did not clear its upgrades");
            // Loading the five-card snapshot must restore the capacity and must not cut the
            // buffered amounts down to the base cap.
            bus.m_142466_(saved);
            require(bus.getInstalledUpgrades(AEItems.CAPACITY_CARD) == UPGRADE_SLOTS, id + " did not restore upgrade NBT");
            require(bus.tankAt(0).getCapacity() == EXPECTED_CAPACITY, id + " did not restore upgraded capacity from NBT");
            require(bus.tankAt(0).getFluidAmount() == 250_000 && bus.tankAt(8).getFluidAmount() == EXPECTED_CAPACITY,
                    id + " lost buffered fluid during upgrade removal/save/load");
        } finally {
            // Remove the test block and restore the original block state at this position.
            level.m_7471_(pos, false);
            // Runs after the test block is removed, whether the checks passed or threw.
            BlockDataSnapshot.restore(level, pos, previous, previousData);
        }
    }

    /**
     * Expects tank 0 to hold 250,000 water and tank 8 to hold lava. Tanks 1 to 4 are overwritten
     * here.
     */
    private static void checkAggregateDrainDoesNotLoseMixedFluids(MEFluidBus bus) {
        IFluidHandler handler = bus.getCapability(ForgeCapabilities.FLUID_HANDLER)
                .orElseThrow(() -> new IllegalStateException("fluid bus capability missing"));
        bus.tankAt(1).setFluid(new FluidStack(Fluids.f_76193_, 1000));
        bus.tankAt(2).setFluid(new FluidStack(Fluids.f_76195_, 1000));
        CompoundTag variant = new CompoundTag();
        variant.m_128405_("quality", 3);
        // The tag makes this water a different fluid identity from the untagged water in tanks 0,
        // 1 and 4.
        bus.tankAt(3).setFluid(new FluidStack(Fluids.f_76193_, 750, variant));
        bus.tankAt(4).setFluid(new FluidStack(Fluids.f_76193_, 500));
        int lavaBefore = bus.tankAt(2).getFluidAmount();

        // The first non-empty tank sets the identity (untagged water). Only matching tanks add up:
        // 250,000 + 1000 + 500 = 251,500. Lava in tanks 2 and 8 and tagged water in tank 3 are
        // left out.
        FluidStack simulated = handler.drain(300_000, IFluidHandler.FluidAction.SIMULATE);
        require(simulated.getFluid() == Fluids.f_76193_ && simulated.getAmount() == 251_500,
                "aggregate fluid simulation did not stay on the first fluid identity");
        require(bus.tankAt(0).getFluidAmount() == 250_000 && bus.tankAt(1).getFluidAmount() == 1000
                && bus.tankAt(2).getFluidAmount() == lavaBefore && bus.tankAt(3).getFluidAmount() == 750
                && bus.tankAt(4).getFluidAmount() == 500, "aggregate fluid simulation mutated a tank");

        // The executed drain returns the same 251,500 and must empty exactly those three water
        // tanks.
        FluidStack executed = handler.drain(300_000, IFluidHandler.FluidAction.EXECUTE);
        require(executed.getFluid() == Fluids.f_76193_ && executed.getAmount() == 251_500,
                "aggregate fluid execution returned the wrong identity or amount");
        require(bus.tankAt(0).isEmpty() && bus.tankAt(1).isEmpty() && bus.tankAt(4).isEmpty(),
                "aggregate fluid execution did not consume matching water tanks");
        require(bus.tankAt(2).getFluidAmount() == lavaBefore, "aggregate fluid execution lost a different fluid");
        require(bus.tankAt(3).getFluidAmount() == 750 && variant.equals(bus.tankAt(3).getFluid().getTag()),
                "aggregate fluid execution lost another NBT identity");

        // A typed drain with the tag reaches only tank 3: 750 - 400 leaves 350.
        FluidStack typed = handler.drain(new FluidStack(Fluids.f_76193_, 400, variant), IFluidHandler.FluidAction.EXECUTE);
        require(typed.getAmount() == 400 && variant.equals(typed.getTag()) && bus.tankAt(3).getFluidAmount() == 350
                && bus.tankAt(2).getFluidAmount() == lavaBefore, "typed drain lost fluid identity or NBT");
        // A zero-amount request must return an empty stack, not a zero-sized fluid.
        require(handler.drain(0, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "zero drain returned fluid");
        // Clears the leftover lava and tagged water, and refills tank 0, so the menu check sees
        // only tanks 0 and 8 filled.
        bus.tankAt(2).setFluid(FluidStack.EMPTY);
        bus.tankAt(3).setFluid(FluidStack.EMPTY);
        bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 250_000));
    }

    private static void checkMenuPackets(ServerLevel level, MEFluidBus bus) {
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("a57b9931-a8ac-499a-ad4a-229af3f194cd"), "MMCEFluidUpgrades"));
        final AbstractContainerMenu server;
        final AbstractContainerMenu client;
        if (bus instanceof MEFluidInputBus input) {
            // The server menu is bound to the tile. The client menu is built from the position
            // alone, so it can learn amounts only through the listener below. Both use container
            // id 7.
            server = MenuMEFluidInputBus.forBus(7, player.m_150109_(), input);
            client = new MenuMEFluidInputBus(7, player.m_150109_(), bus.m_58899_());
        } else {
            server = MenuMEFluidOutputBus.forBus(7, player.m_150109_(), (MEFluidOutputBus) bus);
            client = new MenuMEFluidOutputBus(7, player.m_150109_(), bus.m_58899_());
        }
        server.m_38893_(new ContainerListener() {
            @Override
            public void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack) {
                // Only slots from index 45 upward are mirrored to the client menu.
                if (slot >= 45) {
                    client.f_38839_.get(slot).m_5852_(stack.m_41777_());
                }
            }

            @Override
            public void m_142153_(AbstractContainerMenu menu, int index, int value) {
                // Each data update is encoded into a real packet and decoded again, so the client
                // gets only what survives the wire format.
                FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    new ClientboundContainerSetDataPacket(menu.f_38840_, index, value).m_5779_(wire);
                    ClientboundContainerSetDataPacket decoded = new ClientboundContainerSetDataPacket(wire);
                    client.m_7511_(decoded.m_131975_(), decoded.m_131976_());
                } finally {
                    // The Netty buffer is reference-counted and is released even when encoding or
                    // decoding throws.
                    wire.release();
                }
            }
        });

        server.m_38946_();
        // The first sync must carry the 250,000 set in checkBus.
        checkClient(client, 250_000);
        // 65,536 is 2^16, one past the largest 16-bit value, and must still arrive intact.
        bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 65_536));
        server.m_38946_();
        checkClient(client, 65_536);
        // Restores the amount that the save/load checks in checkBus expect.
        bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 250_000));
    }

    private static void checkClient(AbstractContainerMenu client, int firstAmount) {
        if (client instanceof MenuMEFluidInputBus input) {
            // The first tank matches the latest sync, and tank 8 shows the full 8,192,000. The
            // configured slot 0 also reports the capacity. Unconfigured slot 1 must read as empty,
            // not as a zero amount of some fluid.
            require(input.storedFluidFor(0).getAmount() == firstAmount && input.storedFluidFor(8).getAmount() == EXPECTED_CAPACITY
                    && input.configuredFluidFor(0).getAmount() == EXPECTED_CAPACITY && input.configuredFluidFor(1).isEmpty()
                    && input.capacityForDisplay() == EXPECTED_CAPACITY,
                    "input client menu lost an upgraded fluid amount, empty sentinel or capacity card");
        } else {
            MenuMEFluidOutputBus output = (MenuMEFluidOutputBus) client;
            // The output menu has no configured fluids. Empty tank 1 must read as empty, and both
            // filled tanks and the displayed capacity must match.
            require(output.fluidFor(0).getAmount() == firstAmount && output.fluidFor(8).getAmount() == EXPECTED_CAPACITY
                    && output.fluidFor(1).isEmpty() && output.capacityForDisplay() == EXPECTED_CAPACITY,
                    "output client menu lost an upgraded fluid amount, empty sentinel or capacity card");
        }
    }

    /**
     * Any failed condition throws IllegalStateException, which aborts the whole run at that check.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
