/*
 * Places ultimate-size energy input and output hatches beside origin with the capacity setting
 * raised to the signed int maximum. It then checks that filling saturates at that limit, that a
 * full buffer survives an NBT save and load, and that capacity and energy reach a client menu
 * through real ClientboundContainerSetDataPacket encoding and decoding. Each position's prior
 * block state and block entity data are captured before placement and put back afterwards, along
 * with the old setting.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockEnergyHatch;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.menu.MenuEnergyHatch;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Checks ultimate energy hatch capacity, NBT persistence and the menu packet roundtrip. */
public final class EnergyHatchCapacityRegressionChecks {
    /**
     * Also raises the ultimate capacity setting; setting, replaced block states and their block
     * entity data are restored in finally.
     */
    public static void run(ServerLevel level, BlockPos origin) {
        ForgeConfigSpec.ConfigValue<Long> setting = Config.entryForEnergyCapacity(EnergyHatchData.ULTIMATE);
        // Kept so the finally block can restore the configured capacity.
        long previous = setting.get();
        Block[] blocks = {RegistryBlocks.energyInputHatch.get(), RegistryBlocks.energyOutputHatch.get()};
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] previousData = new CompoundTag[blocks.length];
        try {
            // 2147483647L equals Integer.MAX_VALUE, putting the hatch capacity exactly at the
            // signed int limit.
            setting.set(2147483647L);
            FakePlayer player = FakePlayerFactory.getMinecraft(level);
            for (int i = 0; i < blocks.length; i++) {
                // Input hatch at origin, output hatch one block along x.
                BlockPos at = origin.m_7918_(i, 0, 0);
                before[i] = level.m_8055_(at);
                // Captured before m_7731_ replaces the block. The finally block skips entries
                // still null, which are positions the loop never reached.
                previousData[i] = BlockDataSnapshot.take(level, at);
                level.m_7731_(at,
                        blocks[i].m_49966_().m_61124_(BlockEnergyHatch.SIZE, EnergyHatchData.ULTIMATE),
                        3);
                TileEnergyHatch hatch = (TileEnergyHatch) level.m_7702_(at);
                require(hatch != null && hatch.getCapacity() == Integer.MAX_VALUE,
                        "input/output ultimate capacity");
                CompoundTag saved = hatch.m_187482_();
                // Starts 10 below the limit, so a request for 100 may accept only 10, and the
                // stored value must not wrap to a negative number.
                saved.m_128405_("energy", Integer.MAX_VALUE - 10);
                hatch.m_142466_(saved);
                require(hatch.produceInternal(100, false) == 10
                                && hatch.getStoredEnergy() == Integer.MAX_VALUE,
                        "filling at signed-int boundary caps without overflow");
                require(hatch.produceInternal(1, false) == 0, "full buffer refuses excess energy");
                // Saves at full, drains 100, then loads the saved tag. The stored value must
                // return to the maximum, showing that loading replaces energy rather than adding
                // to it.
                CompoundTag persisted = hatch.m_187482_();
                hatch.consumeInternal(100, false);
                hatch.m_142466_(persisted);
                require(hatch.getStoredEnergy() == Integer.MAX_VALUE, "full energy persists through NBT");

                // The server menu is built from the hatch and the client menu only from the
                // position, so the client can learn values solely through the listener below.
                MenuEnergyHatch server = MenuEnergyHatch.forHatch(1, player.m_150109_(), hatch);
                MenuEnergyHatch client = new MenuEnergyHatch(1, player.m_150109_(), at);
                server.m_38893_(new ContainerListener() {
                    @Override
                    public void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack) {
                    }

                    @Override
                    public void m_142153_(AbstractContainerMenu menu, int index, int value) {
                        // Each data update is written into a real packet and read back before
                        // being applied to the client menu, so whatever narrowing the packet
                        // format performs is exercised.
                        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
                        try {
                            new ClientboundContainerSetDataPacket(1, index, value).m_5779_(wire);
                            ClientboundContainerSetDataPacket decoded =
                                    new ClientboundContainerSetDataPacket(wire);
                            client.m_7511_(decoded.m_131975_(), decoded.m_131976_());
                        } finally {
                            wire.release();
                        }
                    }
                });
                // No broadcast call comes before this check, so it relies on the listener having
                // received the initial values during m_38893_.
                require(client.getCapacity() == Integer.MAX_VALUE
                                && client.getStored() == Integer.MAX_VALUE
                                && client.getFillFraction() == 1F,
                        "real signed-short packets preserve full capacity/energy");
                hatch.consumeInternal(100, false);
                // Only m_38946_ pushes the drained amount. The client must then show 2147483647 -
                // 100 = 2147483547 stored while the capacity stays at the maximum.
                server.m_38946_();
                require(client.getStored() == Integer.MAX_VALUE - 100
                                && client.getCapacity() == Integer.MAX_VALUE,
                        "subsequent energy update preserves high word");
            }
            Modularmachinery.LOG.info("[MMCE][energy-capacity-regression] PASS: input/output int-max "
                    + "saturation, NBT and actual menu packet initial/update roundtrips");
        } finally {
            // Runs even after an AssertionError, so the raised setting never outlives the check.
            setting.set(previous);
            for (int i = 0; i < blocks.length; i++) {
                if (before[i] != null) {
                    BlockDataSnapshot.restore(level, origin.m_7918_(i, 0, 0), before[i], previousData[i]);
                }
            }
        }
    }

    /**
     * Unlike the editor checks, the message is thrown without a prefix.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
