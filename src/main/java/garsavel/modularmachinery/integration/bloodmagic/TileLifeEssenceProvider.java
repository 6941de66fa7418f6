/*
 * Keeps one blood orb slot and an internal life essence buffer capped at a tenth of the orb's
 * capacity. On each server tick, an input provider syphons from the soul network bound to the orb
 * into the buffer. An output provider instead pushes buffered essence back into that network, up
 * to the orb's capacity. Recipes read and change the buffer through amount, take and add, and a
 * simulated call leaves it untouched. The orb stack and the buffer are saved under "orb" and
 * "lifeEssenceCache".
 */
package garsavel.modularmachinery.integration.bloodmagic;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import wayoftime.bloodmagic.common.item.BloodOrb;
import wayoftime.bloodmagic.common.item.IBloodOrb;
import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;
import wayoftime.bloodmagic.core.data.SoulTicket;
import wayoftime.bloodmagic.util.helper.NetworkHelper;

public final class TileLifeEssenceProvider extends TileMachineComponent implements BreakInventoryProvider {

    /**
     * Fixed at construction, it picks both the IO type reported to machines and the direction tick
     * moves essence.
     */
    private final boolean input;
    private int essence;

    /**
     * Single slot that accepts only IBloodOrb items, one at a time, and calls markForUpdate on
     * every content change so the orb state is pushed out.
     */
    private final ItemStackHandler orb = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) { return stack.m_41720_() instanceof IBloodOrb; }
        @Override
        public int getSlotLimit(int slot) { return 1; }
        @Override
        protected void onContentsChanged(int slot) { markForUpdate(); }
    };

    public TileLifeEssenceProvider(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean input) {
        super(() -> type, pos, state);
        this.input = input;
    }

    @Override
    public IOType getIOType() { return input ? IOType.INPUT : IOType.OUTPUT; }

    public ItemStackHandler orbInventory() { return orb; }

    @Override
    public IItemHandler getBreakInventory() { return orb; }

    public int amount() { return essence; }

    /**
     * Returns 0 for an empty slot, a non-orb item or missing orb data, and clamps a negative
     * capacity to 0, so callers can treat any value at or below 0 as "no usable orb".
     */
    public int orbCapacity() {
        ItemStack s = orb.getStackInSlot(0);
        if (!(s.m_41720_() instanceof IBloodOrb bloodOrb)) {
            return 0;
        }
        BloodOrb orbData = bloodOrb.getOrb(s);
        return orbData == null ? 0 : Math.max(0, orbData.getCapacity());
    }

    /**
     * Integer division, so an orb capacity of 1005 gives a buffer limit of 100, and no orb gives
     * 0.
     */
    public int capacity() { return orbCapacity() / 10; }

    /**
     * Null when there is no orb or the stack carries no binding, and tick then does nothing.
     */
    public SoulNetwork network() {
        ItemStack s = orb.getStackInSlot(0);
        if (!(s.m_41720_() instanceof IBloodOrb)) {
            return null;
        }
        Binding binding = Binding.fromStack(s);
        return binding == null ? null : NetworkHelper.getSoulNetwork(binding);
    }

    /**
     * Clamps the request to between 0 and the buffer, so the int cast cannot overflow: with 30
     * buffered, a request of 50 returns 30 and a negative request returns 0.
     */
    public long take(long requested, boolean simulate) {
        int taken = (int) Math.min(Math.max(0, requested), essence);
        if (!simulate && taken > 0) { essence -= taken; m_6596_(); }
        return taken;
    }

    public long add(long requested, boolean simulate) {
        // Free space is computed in long and floored at 0: with capacity 100 and 90 buffered, a
        // request of 25 accepts 10, and a buffer already above capacity accepts nothing.
        int accepted = (int) Math.min(Math.max(0, requested), Math.max(0, (long) capacity() - essence));
        if (!simulate && accepted > 0) { essence += accepted; m_6596_(); }
        return accepted;
    }

    @Override
    public void tick() {
        // Network transfers run only with a level present and off the client side.
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        SoulNetwork network = network();
        if (network == null || orbCapacity() <= 0) {
            return;
        }
        if (input) {
            // Asks for no more than both the free buffer space and the network's current essence.
            // Only the amount syphon reports is added, which may be less than requested.
            int move = Math.min(Math.max(0, capacity() - essence), Math.max(0, network.getCurrentEssence()));
            if (move > 0) {
                int taken = network.syphon(SoulTicket.block(f_58857_, f_58858_, move));
                if (taken > 0) {
                    essence += taken;
                    m_6596_();
                }
            }
        } else if (essence > 0) {
            // Room left in the network below the orb's capacity, computed in long and floored at
            // 0, so a network already at or above that cap receives nothing.
            int headroom = (int) Math.max(0, (long) orbCapacity() - network.getCurrentEssence());
            int move = Math.min(essence, headroom);
            if (move > 0) {
                // The orb capacity is passed as the fill limit, and the buffer drops only by what
                // the network reports as filled.
                int filled = network.add(SoulTicket.block(f_58857_, f_58858_, move), orbCapacity());
                if (filled > 0) {
                    essence -= filled;
                    m_6596_();
                }
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128365_("orb", orb.serializeNBT());
        compound.m_128405_("lifeEssenceCache", essence);
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // Works on a copy of the saved tag and forces Size to 1, so the handler stays a single
        // slot whatever size was stored.
        CompoundTag inventory = compound.m_128469_("orb").m_6426_();
        inventory.m_128405_("Size", 1);
        orb.deserializeNBT(inventory);
        // A negative stored value is clamped to 0, and a missing key reads as 0.
        essence = Math.max(0, compound.m_128451_("lifeEssenceCache"));
    }
}
