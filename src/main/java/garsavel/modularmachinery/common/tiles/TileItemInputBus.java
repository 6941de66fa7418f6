/*
 * Item input bus that, on each step, pulls items from each neighbouring item handler into its own
 * inventory. For every non-empty external slot it walks the internal slots in order. An empty
 * internal slot is filled with an extracted stack, and a stack that passes the same-item check is
 * topped up. Extraction is real, so items leave the neighbour as soon as they land here.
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

public class TileItemInputBus extends TileItemBus {

    public TileItemInputBus(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.ITEM_INPUT_BUS, pos, state, IOType.INPUT, slotsOf(state));
    }

    public void step(ServerLevel level, BlockPos pos) {
        // The base class's neighbour walk supplies each handler in turn.
        forEachNeighbourHandler(this::inputFromExternal);
    }

    private void inputFromExternal(IItemHandler external) {
        for (int externalSlot = 0; externalSlot < external.getSlots(); externalSlot++) {
            ItemStack externalStack = external.getStackInSlot(externalSlot);
            if (externalStack.m_41619_()) {
                continue;
            }

            for (int internalSlot = 0; internalSlot < this.inventory.getSlots(); internalSlot++) {
                ItemStack internalStack = this.inventory.getStackInSlot(internalSlot);
                int maxCanExtract = Math.min(externalStack.m_41613_(), externalStack.m_41741_());

                if (internalStack.m_41619_()) {
                    // Whatever extractItem returns is placed directly into the empty slot; an
                    // empty result leaves the slot unchanged.
                    ItemStack moved = external.extractItem(externalSlot, maxCanExtract, false);
                    if (!moved.m_41619_()) {
                        this.inventory.setStackInSlot(internalSlot, moved);
                    }
                } else if (ItemStack.m_150942_(internalStack, externalStack)) {
                    // Room is the smaller of the slot limit and the stack's own cap, minus its
                    // current count; a full slot is skipped without extracting.
                    int availableSpace = Math.min(this.inventory.getSlotLimit(internalSlot), internalStack.m_41741_()) - internalStack.m_41613_();
                    if (availableSpace <= 0) {
                        continue;
                    }

                    // The request is capped by both what the source offers and the room left, so
                    // only the shortfall is pulled.
                    int requested = Math.min(maxCanExtract, availableSpace);
                    ItemStack moved = external.extractItem(externalSlot, requested, false);
                    if (!moved.m_41619_()) {
                        // The existing stack is grown in place and then written back through
                        // setStackInSlot.
                        internalStack.m_41769_(moved.m_41613_());
                        this.inventory.setStackInSlot(internalSlot, internalStack);
                    }
                }
            }
        }
    }

}
