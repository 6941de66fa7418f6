// Stand-in for Mekanism's chemical tank item (mekanism:basic_chemical_tank; in Mekanism the tank block's item): one
// gas tank whose gas and amount live in the stack's NBT, as GasStack writes them ({gasName:"mekanism:hydrogen",
// amount:8000L}).
package mekanism.common.item;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class ItemChemicalTank extends Item {
    private final long capacity;

    public ItemChemicalTank(Item.Properties properties, long capacity) {
        super(properties);
        this.capacity = capacity;
    }

    /** The gas handler capability of one stack: its single tank, read from and written to the stack's tag. */
    public final class Handler implements IGasHandler, ICapabilityProvider {
        private final ItemStack stack;
        private final LazyOptional<IGasHandler> self = LazyOptional.of(() -> this);

        public Handler(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == Capabilities.GAS_HANDLER ? self.cast() : LazyOptional.empty();
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public GasStack getChemicalInTank(int tank) {
            return tank == 0 ? GasStack.readFromNBT(stack.m_41783_()) : GasStack.EMPTY;
        }

        @Override
        public void setChemicalInTank(int tank, GasStack gas) {
            if (tank != 0) return;
            // Keeps the gas at the top level of the stack's tag, while Mekanism stores item
            // contents inside its own nested data tag, so stacks from one do not read in the
            // other.
            CompoundTag tag = stack.m_41784_();
            tag.m_128473_("gasName");
            tag.m_128473_("amount");
            gas.write(tag);
        }

        @Override
        public long getTankCapacity(int tank) {
            return tank == 0 ? capacity : 0;
        }

        @Override
        public boolean isValid(int tank, GasStack gas) {
            return tank == 0;
        }

        @Override
        public GasStack insertChemical(int tank, GasStack gas, Action action) {
            GasStack stored = getChemicalInTank(tank);
            if (tank != 0 || gas.isEmpty() || !stored.isEmpty() && !stored.isTypeEqual(gas)) return gas;
            long accepted = Math.min(gas.getAmount(), capacity - stored.getAmount());
            if (accepted <= 0) return gas;
            if (action.execute()) setChemicalInTank(tank, new GasStack(gas, stored.getAmount() + accepted));
            return accepted == gas.getAmount() ? GasStack.EMPTY : new GasStack(gas, gas.getAmount() - accepted);
        }

        @Override
        public GasStack extractChemical(int tank, long amount, Action action) {
            GasStack stored = getChemicalInTank(tank);
            long taken = Math.min(Math.max(0, amount), stored.getAmount());
            if (taken == 0) return GasStack.EMPTY;
            if (action.execute()) setChemicalInTank(tank, new GasStack(stored, stored.getAmount() - taken));
            return new GasStack(stored, taken);
        }
    }
}
