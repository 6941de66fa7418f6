/*
 * Sets up an ME item input bus at the given position and checks, through a fake player, that its
 * menu and edit handlers behave as expected. It saves the block and its data first, places a fresh
 * bus, and opens the menu by calling the block's right-click handler directly. It then writes a
 * ghost item and a count through the packet handlers' `apply` methods, bypassing the network. It
 * also checks that an out-of-range slot is rejected and that the menu turns invalid once the block
 * is gone. The first failed `require` throws and ends the run, and the `finally` block puts the
 * original block back either way.
 */
package garsavel.modularmachinery.common.tiles.me;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.RegistryObject;

public final class MEItemInputMenuRegressionChecks {
    private MEItemInputMenuRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos pos) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("8b6b95f6-1fc5-4ff5-8ab3-0d441a0e9d7e"), "MMCEItemInputMenu"));
        BlockState previous = level.m_8055_(pos);
        CompoundTag previousData = BlockDataSnapshot.take(level, pos);
        try {
            // Clearing the position before placing means the bus tile is created fresh rather than
            // inheriting data from whatever stood there.
            level.m_7471_(pos, false);
            Block block = RegistryMEBlocks.all().get("blockmeiteminputbus").get();
            level.m_7731_(pos, block.m_49966_(), 3);
            require(level.m_7702_(pos) instanceof MEItemInputBus, "item input bus tile missing");
            MEItemInputBus bus = (MEItemInputBus) level.m_7702_(pos);

            // Moves the fake player onto the block's horizontal centre, so checks that depend on
            // the player's position are made from the bus itself.
            player.m_6027_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            InteractionResult result = block.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(result == InteractionResult.SUCCESS && player.f_36096_ instanceof MenuMEItemInputBus,
                    "right-click did not open item input menu");
            MenuMEItemInputBus menu = (MenuMEItemInputBus) player.f_36096_;
            // The menu must expose exactly 68 slots and must report itself valid for the player
            // while the bus stands.
            require(menu.f_38839_.size() == 68 && menu.m_6875_(player), "item input menu slots or validity wrong");

            ItemStack ghost = new ItemStack(Items.f_42415_, 1);
            // Slot 0 is the target, and the assertion below reads config slot 0 to confirm that
            // one unit of the ghost item arrived.
            boolean ghosted = ModularmachineryNetwork.PktMEItemInputBusGhost.apply(player, pos, 0, ghost);
            require(ghosted, "JEI ghost write was rejected");
            require(bus.getConfigInventory().getStackInSlot(0).m_150930_(Items.f_42415_) && bus.getConfigInventory().getStackInSlot(0).m_41613_() == 1,
                    "JEI ghost item did not reach config inventory");

            // The count handler rewrites the amount of the already-marked stack in slot 0, so it
            // depends on the ghost write above having succeeded.
            boolean set = ModularmachineryNetwork.PktMEItemInputBusCount.apply(player, pos, 0, 128);
            require(set, "item input count write was rejected");
            require(bus.getConfigInventory().getStackInSlot(0).m_41613_() == 128, "item input count write did not update marked stack");
            // A `false` return for slot 16 counts as a pass; any accepted write there fails the
            // check.
            boolean rejected = !ModularmachineryNetwork.PktMEItemInputBusCount.apply(player, pos, 16, 2);
            require(rejected, "out-of-range item input slot was accepted");

            // The menu object is kept after removal so its validity can be tested against a
            // position that no longer holds the bus.
            level.m_7471_(pos, false);
            require(!menu.m_6875_(player), "removed item input bus kept menu valid");
            Modularmachinery.LOG.info("[MMCE][regression] ME item input menu PASS: JEI ghost write, count edit, slot validation, removal");
        } finally {
            // Runs the fake player's cleanup hook and then restores the saved state and data, both
            // when all checks pass and when one threw.
            player.m_6915_();
            BlockDataSnapshot.restore(level, pos, previous, previousData);
        }
    }

    /**
     * Turns a failed condition into an `IllegalStateException` carrying the message.
     */
    private static void require(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
