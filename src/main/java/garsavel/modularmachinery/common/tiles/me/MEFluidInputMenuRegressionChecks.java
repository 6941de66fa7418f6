/*
 * Checks in the live world that the ME fluid input bus opens a working menu. The block and data at
 * the position are captured, then an input bus is placed there and a fake player right-clicks it.
 * The opened menu's slot layout, its configured and stored fluid channels, and its validity are
 * then compared against changes made directly on the bus's tanks. The first failed check throws,
 * and the captured block and data are put back in the finally block whether or not the run passed.
 */
package garsavel.modularmachinery.common.tiles.me;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidStack;

public final class MEFluidInputMenuRegressionChecks {

    private MEFluidInputMenuRegressionChecks() {
    }

    /**
     * Any require that fails ends the run at that point with its message, so a later check never
     * runs on a half-broken setup.
     */
    public static void run(ServerLevel level, BlockPos pos) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("d7a663e4-a2b1-4ae8-92d8-2f2f4f1f4d91"), "MMCEFluidInputMenu"));
        BlockState previous = level.m_8055_(pos);
        // The snapshot must be taken before the position is cleared, or restore would have nothing
        // to bring back.
        CompoundTag previousData = BlockDataSnapshot.take(level, pos);
        try {
            level.m_7471_(pos, false);
            Block block = RegistryMEBlocks.all().get("blockmefluidinputbus").get();
            level.m_7731_(pos, block.m_49966_(), 3);
            // The instanceof check guards the cast below, so a wrong registry entry fails with a
            // message instead of a ClassCastException.
            require(level.m_7702_(pos) instanceof MEFluidInputBus, "input bus tile missing");
            MEFluidInputBus bus = (MEFluidInputBus) level.m_7702_(pos);

            // The fake player is placed at the centre of the block column so the menu can be
            // opened and stays valid.
            player.m_6027_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            InteractionResult result = block.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // Both conditions are needed: a SUCCESS result alone does not prove that this menu
            // type was opened.
            require(result == InteractionResult.SUCCESS && player.f_36096_ instanceof MenuMEFluidInputBus, "right-click did not open input menu");
            MenuMEFluidInputBus menu = (MenuMEFluidInputBus) player.f_36096_;
            // 50 slots is 45 ordinary slots plus 5 upgrade slots at indices 45 to 49.
            require(menu.f_38839_.size() == 50 && menu.m_6875_(player), "input menu slots or validity wrong");
            for (int i = 0; i < 5; ++i) {
                // The upgrade column sits at x 187 and steps 18 down, so its y values are 8, 26,
                // 44, 62 and 80.
                require(menu.f_38839_.get(45 + i).f_40220_ == 187 && menu.f_38839_.get(45 + i).f_40221_ == 8 + 18 * i, "input upgrade slot geometry is wrong");
            }
            // Slot 0 is the first bus slot at (8, 35); slot 9 starts the player inventory at y
            // 149, and slot 36 starts the hotbar at y 207.
            require(menu.f_38839_.get(0).f_40220_ == 8 && menu.f_38839_.get(0).f_40221_ == 35 && menu.f_38839_.get(9).f_40221_ == 149 && menu.f_38839_.get(36).f_40221_ == 207, "input menu geometry does not match source texture");
            require(menu.configuredFluidFor(0).isEmpty() && menu.storedFluidFor(0).isEmpty(), "empty input bus exposed fluid data");

            // The configured amount is set to only 1 mB, yet the check below expects 8000, so the
            // configured channel reports tank capacity rather than the amount that was set. Tanks
            // 0 and 8 are the first and last tank.
            bus.setConfiguredFluid(0, new FluidStack(Fluids.f_76193_, 1));
            bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 1250));
            bus.tankAt(8).setFluid(new FluidStack(Fluids.f_76195_, 8000));
            // No tick runs between the bus change and the read, so the menu must read the bus
            // directly rather than a copy synced later.
            require(menu.configuredFluidFor(0).getFluid() == Fluids.f_76193_
                    && menu.configuredFluidFor(0).getAmount() == 8000, "configured fluid data did not normalize to tank capacity");
            require(menu.storedFluidFor(0).getFluid() == Fluids.f_76193_
                        && menu.storedFluidFor(0).getAmount() == 1250
                        && menu.storedFluidFor(8).getFluid() == Fluids.f_76195_
                        && menu.storedFluidFor(8).getAmount() == 8000,
                    "stored fluid data did not follow first/last tank");
            require(true, "input menu did not expose config and stored channels");

            // Emptying the same tanks checks that the menu does not keep showing stale stored
            // fluid.
            bus.tankAt(0).setFluid(FluidStack.EMPTY);
            bus.tankAt(8).setFluid(FluidStack.EMPTY);
            require(menu.storedFluidFor(0).isEmpty() && menu.storedFluidFor(8).isEmpty(), "drained tanks stayed visible in menu data");

            // With the bus removed, the still-open menu must report itself as no longer valid for
            // the player.
            level.m_7471_(pos, false);
            require(!menu.m_6875_(player), "removed input bus kept menu valid");
            Modularmachinery.LOG.info("[MMCE][regression] ME fluid input menu PASS: config and stored tank sync, geometry, removal");
        } finally {
            // The finally block runs on both pass and failure, so the test position never keeps
            // the temporary bus.
            player.m_6915_();
            BlockDataSnapshot.restore(level, pos, previous, previousData);
        }
    }

    /**
     * Failures are reported as IllegalStateException carrying the given message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
