// Stand-in for Mekanism's API (mekanism.api.chemical.gas.GasStack): an amount of one gas, saved as NBT.
package mekanism.api.chemical.gas;

import mekanism.api.MekanismAPI;
import mekanism.common.registries.MekanismGases;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Fixed once built, with no way to change the amount, while Mekanism's stack can be changed with
 * grow, shrink and setAmount.
 */
public final class GasStack {
    public static final GasStack EMPTY = new GasStack(MekanismGases.EMPTY, 0L);

    private final Gas type;
    private final long amount;

    public GasStack(Gas type, long amount) {
        this.type = type == null ? MekanismGases.EMPTY : type;
        this.amount = amount;
    }

    public GasStack(GasStack stack, long amount) {
        this(stack.getType(), amount);
    }

    public Gas getType() {
        return isEmpty() ? MekanismGases.EMPTY : type;
    }

    public long getAmount() {
        return isEmpty() ? 0L : amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || type.isEmptyType() || amount <= 0L;
    }

    public GasStack copy() {
        return isEmpty() ? EMPTY : new GasStack(type, amount);
    }

    public boolean isTypeEqual(GasStack other) {
        return getType() == other.getType();
    }

    public boolean isTypeEqual(Gas gas) {
        return getType() == gas;
    }

    public Component getTextComponent() {
        return Component.m_237115_(getType().getTranslationKey());
    }

    /** Writes "gasName" and "amount" into the tag and returns it; an empty stack writes nothing. */
    public CompoundTag write(CompoundTag tag) {
        if (!isEmpty()) {
            tag.m_128359_("gasName", type.getRegistryName().toString());
            tag.m_128356_("amount", amount);
        }
        return tag;
    }

    public static GasStack readFromNBT(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("gasName")) return EMPTY;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("gasName"));
        Gas gas = MekanismAPI.gasRegistry().getValue(id);
        long amount = tag.m_128454_("amount");
        return gas.isEmptyType() || amount <= 0L ? EMPTY : new GasStack(gas, amount);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GasStack other && getType() == other.getType() && getAmount() == other.getAmount();
    }

    @Override
    public int hashCode() {
        return getType().hashCode() * 31 + Long.hashCode(getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " " + getType();
    }
}
