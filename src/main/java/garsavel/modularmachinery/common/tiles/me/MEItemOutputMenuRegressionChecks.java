/*
 * Checks that the output bus's stack cap reaches a client-side menu unchanged after a real encode
 * and decode of the data packet. It places a fresh bus and builds a server menu bound to the tile,
 * plus a client menu built from the position alone. A listener on the server menu passes every
 * data update through `sendWord` into the client menu. Each value is then set on the tile,
 * broadcast, and read back on the client. The test values go beyond the 16-bit range, so the check
 * fails unless the client rebuilds the full int.
 */
package garsavel.modularmachinery.common.tiles.me;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.RegistryObject;

public final class MEItemOutputMenuRegressionChecks {
    private MEItemOutputMenuRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos position) {
        BlockState previous = level.m_8055_(position);
        CompoundTag previousData = BlockDataSnapshot.take(level, position);
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("2e2deea2-5b0d-4ab3-b2a0-bd0f98b1bd8a"), "MMCEItemOutputMenu"));
        try {
            level.m_7471_(position, false);
            level.m_7731_(position, RegistryMEBlocks.all().get("blockmeitemoutputbus").get().m_49966_(), 3);
            require(level.m_7702_(position) instanceof MEItemOutputBus, "item output bus tile missing");
            MEItemOutputBus bus = (MEItemOutputBus) level.m_7702_(position);
            // Both menus, and the packet built in `sendWord`, use container id 11.
            MenuMEItemOutputBus server = MenuMEItemOutputBus.forBus(11, player.m_150109_(), bus);
            MenuMEItemOutputBus client = new MenuMEItemOutputBus(11, player.m_150109_(), position);
            // Slot changes are ignored here, because only data properties carry the cap.
            server.m_38893_(new ContainerListener() {
                @Override
                public void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack) {
                }

                @Override
                public void m_142153_(AbstractContainerMenu menu, int property, int value) {
                    sendWord(client, property, value);
                }
            });
            // No broadcast has run yet, so registering the listener alone must already have
            // delivered the default cap to the client.
            require(client.getConfiguredStackSize() == MEItemOutputBus.DEFAULT_STACK_SIZE, "initial output cap was not synchronized");
            // Covers 32768 and 65536, which are just past 16-bit limits, plus the largest int. The
            // final 7 checks that lowering the cap also reaches the client.
            int[] values = {1, Short.MAX_VALUE + 1, 65536, 250_000, Integer.MAX_VALUE, 7};
            for (int expected : values) {
                bus.setConfiguredStackSize(expected);
                // Broadcasting drives the listener, which updates the client menu in the same
                // call, so the check can follow at once.
                server.m_38946_();
                require(client.getConfiguredStackSize() == expected,
                        "output cap packet changed " + expected + " to " + client.getConfiguredStackSize());
            }
            Modularmachinery.LOG.info("[MMCE][regression] ME item output menu PASS: 32-bit cap packet roundtrip");
        } finally {
            player.m_6915_();
            // The bus is removed before the saved block and data are restored.
            level.m_7471_(position, false);
            BlockDataSnapshot.restore(level, position, previous, previousData);
        }
    }

    // Passes the data word through the vanilla packet encoding before handing it to the client menu.
    private static void sendWord(MenuMEItemOutputBus client, int property, int value) {
        // Released in `finally` so the buffer is freed even when encoding or decoding throws.
        FriendlyByteBuf serialized = new FriendlyByteBuf(Unpooled.buffer());
        try {
            new ClientboundContainerSetDataPacket(11, property, value).m_5779_(serialized);
            ClientboundContainerSetDataPacket packet = new ClientboundContainerSetDataPacket(serialized);
            // The client receives the property id and value read back from the decoded packet, not
            // the original arguments.
            client.m_7511_(packet.m_131975_(), packet.m_131976_());
        } finally {
            serialized.release();
        }
    }

    /**
     * Turns a failed condition into an `IllegalStateException` carrying the message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
