/*
 * Item output bus that, on each step, pushes its inventory into each neighbouring item handler.
 * For every external slot that is not already at its limit, it offers each non-empty internal
 * stack in order. Insertion commits at once, and the leftover is written back into the internal
 * slot.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;

public class TileItemOutputBus extends TileItemBus {

    public TileItemOutputBus(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.ITEM_OUTPUT_BUS, pos, state, IOType.OUTPUT, slotsOf(state));
    }

    public void step(ServerLevel level, BlockPos pos) {
        forEachNeighbourHandler(this::outputToExternal);
    }

    private void outputToExternal(IItemHandler external) {
        for (int externalSlot = 0; externalSlot < external.getSlots(); externalSlot++) {
            ItemStack externalStack = external.getStackInSlot(externalSlot);
            int slotLimit = external.getSlotLimit(externalSlot);
            // A full external slot is skipped without any insert attempt; an empty external slot
            // is never skipped.
            if (!externalStack.m_41619_() && externalStack.m_41613_() >= slotLimit) {
                continue;
            }

            for (int internalSlot = 0; internalSlot < this.inventory.getSlots(); internalSlot++) {
                ItemStack internalStack = this.inventory.getStackInSlot(internalSlot);
                if (internalStack.m_41619_()) {
                    continue;
                }

                ItemStack leftover = external.insertItem(externalSlot, internalStack, false);
                // The slot is rewritten only when the insert took something. Once an internal
                // stack is fully placed, the loop moves on to the next external slot.
                if (leftover.m_41613_() != internalStack.m_41613_()) {
                    this.inventory.setStackInSlot(internalSlot, leftover);
                    if (leftover.m_41619_()) {
                        break;
                    }
                }
            }
        }
    }

}
