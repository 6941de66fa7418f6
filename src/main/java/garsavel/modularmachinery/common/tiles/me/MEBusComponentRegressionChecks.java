/*
 * Runs an in-world check on the four ME bus blocks, placed in a row. For each bus it confirms the
 * block is a component with the expected direction and that its controller binding survives a
 * save-and-load round trip. It then builds a MachineContext over the four buses and drives recipe
 * consumption and output through it. Finally it checks that each fluid bus drops all five
 * installed capacity cards when broken. The prior state of the four positions is snapshotted first
 * and restored in a finally block, so a failed check still puts the world back.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.core.definitions.AEItems;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.helper.FluidInputPlan;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.MachineComponentTile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidStack;

public final class MEBusComponentRegressionChecks {
    private MEBusComponentRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) {
        // Order matters: even indices are inputs and odd ones outputs. The direction check relies
        // on this, and so do the later casts of positions 0 to 3.
        String[] ids = {"blockmeiteminputbus", "blockmeitemoutputbus", "blockmefluidinputbus", "blockmefluidoutputbus"};
        BlockPos[] positions = new BlockPos[ids.length];
        BlockState[] old = new BlockState[ids.length];
        CompoundTag[] oldData = new CompoundTag[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Buses sit two blocks apart along x from origin, at offsets 0, 2, 4 and 6.
            positions[i] = origin.m_7918_(i * 2, 0, 0);
            old[i] = level.m_8055_(positions[i]);
            oldData[i] = BlockDataSnapshot.take(level, positions[i]);
        }
        try {
            for (int i = 0; i < ids.length; i++) {
                level.m_7471_(positions[i], false);
                level.m_7731_(positions[i], RegistryMEBlocks.all().get(ids[i]).get().m_49966_(), 3);
                require(level.m_7702_(positions[i]) instanceof MachineComponentTile, ids[i] + " is not a component");
                MachineComponentTile component = (MachineComponentTile) level.m_7702_(positions[i]);
                require(component.getIOType() == (i % 2 == 0 ? IOType.INPUT : IOType.OUTPUT), ids[i] + " direction wrong");
                component.setControllerPos(origin.m_7918_(0, 0, 4));
                BlockEntity tile = level.m_7702_(positions[i]);
                // The part is bound to origin offset 4 along z, serialized, cleared, then reloaded
                // from the saved tag. The position can only come back if it was written to and
                // read from the tag.
                CompoundTag tag = tile.m_187482_();
                component.setControllerPos(null);
                tile.m_142466_(tag);
                require(origin.m_7918_(0, 0, 4).equals(component.getControllerPos()), ids[i] + " binding NBT lost");
            }

            MachinePattern pattern = new MachinePattern();
            DynamicMachine machine = new DynamicMachine("me_io_regression", "ME IO regression", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // Pinning the component list to exactly these four buses makes the counts below exact:
            // each direction must yield one item handler and one fluid handler.
            context.overrideComponentPositions(List.of(positions));
            MEItemInputBus itemInput = (MEItemInputBus) level.m_7702_(positions[0]);
            MEItemOutputBus itemOutput = (MEItemOutputBus) level.m_7702_(positions[1]);
            MEFluidInputBus fluidInput = (MEFluidInputBus) level.m_7702_(positions[2]);
            MEFluidOutputBus fluidOutput = (MEFluidOutputBus) level.m_7702_(positions[3]);
            require(context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT).size() == 1
                    && context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT).size() == 1, "item IO includes the wrong direction or the fluid bus upgrade inventory");
            require(context.capabilities(ForgeCapabilities.FLUID_HANDLER, MachineContext.ComponentKind.INPUT).size() == 1
                    && context.capabilities(ForgeCapabilities.FLUID_HANDLER, MachineContext.ComponentKind.OUTPUT).size() == 1, "fluid IO directions wrong");
            // Fluid buses hold upgrade cards, which must not surface as an item handler; otherwise
            // item recipes could draw from them.
            require(!fluidInput.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()
                    && !fluidOutput.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(), "upgrades exposed to item recipes");

            // The item input holds 4 and the item output holds 10 of the same item. Consuming 2
            // must leave 2 in the input and the output still at 10.
            itemInput.getInternalInventory().setStackInSlot(0, new ItemStack(Items.f_42415_, 4));
            itemOutput.getInternalInventory().setStackInSlot(0, new ItemStack(Items.f_42415_, 10));
            // Tanks 0 and 2 hold the same fluid, 300 and 400, with a different fluid in tank 1. A
            // 600 draw must take 300 from tank 0 and 300 from tank 2, leaving 0, 700 and 100, with
            // the output tank still at 900.
            fluidInput.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 300));
            fluidInput.tankAt(1).setFluid(new FluidStack(Fluids.f_76195_, 700));
            fluidInput.tankAt(2).setFluid(new FluidStack(Fluids.f_76193_, 400));
            fluidOutput.tankAt(0).setFluid(new FluidStack(Fluids.f_76193_, 900));

            require(MachineTicker.consumeInputs(List.of(new RequirementItem(IOType.INPUT, "minecraft:diamond", 2, 1F)), context, 1), "machine cannot consume from ME item input");
            FluidInputPlan plan = FluidInputPlan.plan(context, List.of(new RequirementFluid(IOType.INPUT, "minecraft:water", 600)), 1);
            require(plan.valid() && plan.execute(), "machine cannot consume water across ME input tanks");
            require(itemInput.getInternalInventory().getStackInSlot(0).m_41613_() == 2
                && itemOutput.getInternalInventory().getStackInSlot(0).m_41613_() == 10, "item recipe consumed output buffer");
            require(fluidInput.tankAt(0).isEmpty()
                && fluidInput.tankAt(2).getFluidAmount() == 100
                && fluidInput.tankAt(1).getFluidAmount() == 700
                && fluidOutput.tankAt(0).getFluidAmount() == 900, "fluid recipe consumed another identity or output buffer");

            RequirementItem outputItem = new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 3, 1F);
            RequirementFluid outputFluid = new RequirementFluid(IOType.OUTPUT, "minecraft:water", 200);
            // The allocator must find room for 3 items and 200 fluid before emitting. Afterwards
            // the buffers should read 10+3=13 items and 900+200=1100 fluid.
            require(MachineTicker.outputAllocationFailure(context, List.of(outputItem, outputFluid), 1) == null, "machine output allocator cannot see ME buffers");
            MachineTicker.emitOutputs(new MachineRecipe("me_io_regression", "me_io_regression", 1,
                    List.of(outputItem, outputFluid), null, false, -1, ""), List.of(outputItem, outputFluid), context, 1);
            require(itemOutput.getInternalInventory().getStackInSlot(0).m_41613_() == 13
                    && fluidOutput.tankAt(0).getFluidAmount() == 1100, "machine did not write into ME output buffers (items=" + itemOutput.getInternalInventory().getStackInSlot(0).m_41613_() + ", fluid=" + fluidOutput.tankAt(0).getFluidAmount() + ", resolvable=" + outputFluid.isResolvable() + ")");

            checkCardDrops(level, fluidInput);
            checkCardDrops(level, fluidOutput);
            Modularmachinery.LOG.info("[MMCE][regression] ME component IO PASS: four directions, binding NBT, recipe consumption/production, card isolation and five-card drops");
        } finally {
            // Runs even after a failed check: each position is cleared, then its saved state and
            // block data are put back.
            for (int i = 0; i < ids.length; i++) {
                level.m_7471_(positions[i], false);
                BlockDataSnapshot.restore(level, positions[i], old[i], oldData[i]);
            }
        }
    }

    private static void checkCardDrops(ServerLevel level, MEFluidBus bus) {
        // Puts one capacity card into each of slots 0 to 4. A non-empty returned stack means the
        // slot refused the card.
        for (int i = 0; i < 5; i++) {
            require(bus.getUpgrades().toItemHandler().insertItem(i, AEItems.CAPACITY_CARD.stack(), false).m_41619_(), "capacity card installation failed before drop check");
        }
        // The block's break call takes a player, so a fake player with a fixed profile is used.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(java.util.UUID.fromString("9d83a7e4-e1ce-4b90-966b-13c0cf708b34"), "MMCEBusDrop"));
        AABB box = new AABB(bus.m_58899_()).m_82400_(1D);
        // Item entities already inside the box are recorded by UUID, so only entities that appear
        // after the break are counted.
        List<java.util.UUID> before = level.m_45976_(ItemEntity.class, box).stream().map(Entity::m_20148_).toList();
        bus.m_58900_().m_60734_().m_6240_(level, player, bus.m_58899_(), bus.m_58900_(), bus, ItemStack.f_41583_);
        java.util.List<ItemEntity> drops = level.m_6443_(ItemEntity.class, box,
            entity -> !before.contains(entity.m_20148_()));
        try {
            int cards = drops.stream().filter(entity -> entity.m_32055_().m_150930_(AEItems.CAPACITY_CARD.m_5456_())).mapToInt(entity -> entity.m_32055_().m_41613_()).sum();
            require(cards == 5, "breaking fluid bus dropped " + cards + " cards instead of five");
        } finally {
            // Sits in finally, so this pass over the new drops runs even when the count check
            // throws.
            drops.forEach(Entity::m_146870_);
        }
    }

    /**
     * The single failure path: it throws IllegalStateException with the given message, which
     * unwinds through run's finally restore.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
