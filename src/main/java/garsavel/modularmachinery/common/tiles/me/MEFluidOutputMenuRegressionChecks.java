/*
 * Checks in the live world that the ME fluid output bus opens a working menu. It captures the
 * block and data at a position, places an output bus there and has a fake player right-click it.
 * It then checks the menu's slots, its read-only fluid display and its validity against tank
 * changes made directly on the bus. The first failed check throws, and the captured block and data
 * are restored in the finally block either way.
 */
package garsavel.modularmachinery.common.tiles.me;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidStack;

public final class MEFluidOutputMenuRegressionChecks {

    private MEFluidOutputMenuRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos pos) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("eb8809de-b462-4e43-ab27-0b966c53cc2f"), "MMCEFluidMenu"));
        BlockState previous = level.m_8055_(pos);
        // The snapshot is taken before the position is cleared, so restore can put back both the
        // block and its data.
        CompoundTag previousData = BlockDataSnapshot.take(level, pos);
        try {
            level.m_7471_(pos, false);
            Block block = RegistryMEBlocks.all().get("blockmefluidoutputbus").get();
            level.m_7731_(pos, block.m_49966_(), 3);
            // This guards the cast below, so a wrong registry entry fails with a readable message.
            require(level.m_7702_(pos) instanceof MEFluidOutputBus, "output bus tile missing");
            MEFluidOutputBus bus = (MEFluidOutputBus) level.m_7702_(pos);

            player.m_6027_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            InteractionResult result = block.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // The result must be SUCCESS and the opened container must be this exact menu type.
            require(result == InteractionResult.SUCCESS && player.f_36096_ instanceof MenuMEFluidOutputBus, "right-click did not open output menu");
            MenuMEFluidOutputBus menu = (MenuMEFluidOutputBus) player.f_36096_;
            // 50 slots is 45 ordinary slots plus the 5 upgrade slots at indices 45 to 49.
            require(menu.f_38839_.size() == 50 && menu.m_6875_(player), "menu slots or validity wrong");
            for (int i = 0; i < 5; ++i) {
                // Upgrade slots sit at x 187 with y values 8, 26, 44, 62 and 80.
                require(menu.f_38839_.get(45 + i).f_40220_ == 187 && menu.f_38839_.get(45 + i).f_40221_ == 8 + 18 * i, "output upgrade slot geometry is wrong");
            }
            // The player inventory starts at slot 9 with y 112, and the hotbar at slot 36 with y
            // 170; these sit lower on the input menu's layout.
            require(menu.f_38839_.get(9).f_40221_ == 112 && menu.f_38839_.get(36).f_40221_ == 170, "inventory slots do not match source output texture");
            require(menu.fluidFor(0).isEmpty(), "empty tank displayed a fluid");

            // The tanks are changed directly and read back through the menu with no tick in
            // between, so the menu must read the bus live. Tanks 0 and 8 are the first and last.
            bus.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 1250));
            bus.tankAt(8).setFluid(new FluidStack(Fluids.f_76195_, 8000));
            require(menu.fluidFor(0).getFluid() == Fluids.f_76193_
                            && menu.fluidFor(0).getAmount() == 1250
                            && menu.fluidFor(8).getFluid() == Fluids.f_76195_
                            && menu.fluidFor(8).getAmount() == 8000,
                    "open menu did not follow first/last output tank");

            // Every display slot from 0 up to TANKS must refuse both pickup by the player and an
            // inserted item, so the fluid display cannot be used as storage.
            for (int slot = 0; slot < MenuMEFluidOutputBus.TANKS; ++slot) {
                require(!menu.f_38839_.get(slot).m_8010_(player)
                                && !menu.f_38839_.get(slot).m_5857_(new ItemStack(Items.f_42447_)),
                        "fluid display accepts items");
            }

            // Emptying tank 0 checks that the display does not cache the old fluid.
            bus.tankAt(0).setFluid(FluidStack.EMPTY);
            require(menu.fluidFor(0).isEmpty(), "drained tank stayed visible in menu");

            // Once the bus is removed, the menu that is still open must report itself as invalid.
            level.m_7471_(pos, false);
            require(!menu.m_6875_(player), "removed output bus kept menu valid");
            Modularmachinery.LOG.info("[MMCE][regression] ME fluid output menu PASS: right-click, 9 read-only tanks, live changes, texture geometry, removal");
        } finally {
            // Cleanup runs on pass and failure alike, so the test position is always returned to
            // its captured block and data.
            player.m_6915_();
            BlockDataSnapshot.restore(level, pos, previous, previousData);
        }
    }

    /**
     * A failed condition becomes an IllegalStateException that carries the check's message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
