/*
 * Stores any number of item stacks and fluid stacks in two growing lists and exposes them through
 * the Forge item and fluid handler interfaces, each list index acting as a slot or tank. Inserts
 * and fills ignore the requested slot, accept the whole amount and merge into the first equal
 * entry that can still hold the sum; extracts and drains shrink an entry and delete it once empty,
 * shifting later indices down. Mutating methods call an overridable hook.
 */
package garsavel.modularmachinery.common.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.NotNull;

/**
 * An unbounded item and fluid buffer: what is put in is kept (merged with an equal stack, else
 * appended), and the machine takes it out again as an input. One empty slot and one empty tank
 * always follow the contents, so there is room for the next kind.
 */
public class InfItemFluidHandler implements IItemHandlerModifiable, IFluidHandler {
    private final List<ItemStack> items = new ArrayList<>();
    private final List<FluidStack> fluids = new ArrayList<>();

    /** Called after every change of the contents. */
    protected void onContentsChanged() {
    }

    /**
     * Both getters return the live backing lists; changes made through them skip
     * onContentsChanged.
     */
    public List<ItemStack> getItemStackList() {
        return items;
    }

    public List<FluidStack> getFluidStackList() {
        return fluids;
    }

    public void appendItem(ItemStack stack) {
        if (stack.m_41619_()) return;
        for (ItemStack held : items) {
            // A stack whose sum with the held count would pass Integer.MAX_VALUE is not merged but
            // appended, so one item can fill several entries: 2,000,000,000 held plus 500,000,000
            // makes a second entry.
            if (ItemStack.m_150942_(held, stack) && (long) held.m_41613_() + stack.m_41613_() <= Integer.MAX_VALUE) {
                held.m_41769_(stack.m_41613_());
                onContentsChanged();
                return;
            }
        }
        items.add(stack.m_41777_());
        onContentsChanged();
    }

    @Override
    public int getSlots() {
        return items.size() + 1;
    }

    @Override
    public @NotNull ItemStack getStackInSlot(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void setStackInSlot(int slot, @NotNull ItemStack stack) {
        // Out-of-range slots are ignored without notifying.
        if (slot < 0 || slot > items.size()) return;
        // The trailing empty slot takes a non-empty stack by appending it.
        if (slot == items.size()) {
            if (!stack.m_41619_()) items.add(stack);
        } else if (stack.m_41619_()) {
            // Setting an empty stack removes the entry, so every later slot index moves down by
            // one.
            items.remove(slot);
        } else {
            items.set(slot, stack);
        }
        onContentsChanged();
    }

    @Override
    public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        // The slot is ignored and simulate only decides whether the stack is stored; the whole
        // stack is always reported as accepted.
        if (!simulate) appendItem(stack);
        return ItemStack.f_41583_;
    }

    @Override
    public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack held = getStackInSlot(slot);
        if (held.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        int taken = Math.min(amount, held.m_41613_());
        ItemStack out = held.m_255036_(taken);
        if (!simulate) {
            held.m_41774_(taken);
            // An emptied entry is removed, shifting later slots down by one.
            if (held.m_41619_()) items.remove(slot);
            onContentsChanged();
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return true;
    }

    @Override
    public int getTanks() {
        return fluids.size() + 1;
    }

    @Override
    public @NotNull FluidStack getFluidInTank(int tank) {
        return tank >= 0 && tank < fluids.size() ? fluids.get(tank) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource == null || resource.isEmpty()) return 0;
        // A simulated fill reports the full amount without storing anything.
        if (action.execute()) {
            FluidStack held = fluids.stream().filter(f -> f.isFluidEqual(resource)
                    && (long) f.getAmount() + resource.getAmount() <= Integer.MAX_VALUE).findFirst().orElse(null);
            if (held != null) held.grow(resource.getAmount());
            else fluids.add(resource.copy());
            onContentsChanged();
        }
        return resource.getAmount();
    }

    @Override
    public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource == null || resource.isEmpty()) return FluidStack.EMPTY;
        for (int i = 0; i < fluids.size(); i++) {
            // Only the first tank with an equal fluid is drained, so the result can be smaller
            // than asked even when a later tank holds more of that fluid.
            if (fluids.get(i).isFluidEqual(resource)) return drainTank(i, resource.getAmount(), action);
        }
        return FluidStack.EMPTY;
    }

    @Override
    public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
        // Drains from tank 0, whatever fluid it holds.
        return fluids.isEmpty() ? FluidStack.EMPTY : drainTank(0, maxDrain, action);
    }

    private FluidStack drainTank(int tank, int amount, FluidAction action) {
        FluidStack held = fluids.get(tank);
        int taken = Math.min(amount, held.getAmount());
        // A zero or negative amount returns empty and leaves the tank untouched.
        if (taken <= 0) return FluidStack.EMPTY;
        FluidStack out = new FluidStack(held, taken);
        if (action.execute()) {
            held.shrink(taken);
            if (held.isEmpty()) fluids.remove(tank);
            onContentsChanged();
        }
        return out;
    }
}
