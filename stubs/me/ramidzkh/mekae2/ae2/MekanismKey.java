// Stand-in for Applied Mekanistics (me.ramidzkh.mekae2.ae2.MekanismKey): a Mekanism gas as an AE2 storage key.
package me.ramidzkh.mekae2.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class MekanismKey extends AEKey {
    /** Chemicals count like fluids: 8000 units to a byte of cell storage. */
    public static final AEKeyType TYPE = new AEKeyType(new ResourceLocation("appmek", "chemical"), 8000) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            Gas gas = MekanismAPI.gasRegistry().getValue(ResourceLocation.m_135820_(tag.m_128461_("gas")));
            return gas.isEmptyType() ? null : new MekanismKey(gas);
        }
    };

    private final Gas gas;

    private MekanismKey(Gas gas) {
        this.gas = gas;
    }

    /** The key of a stack's gas, or null for an empty stack. */
    @Nullable
    public static MekanismKey of(GasStack stack) {
        return stack == null || stack.isEmpty() ? null : new MekanismKey(stack.getType());
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("gas", gas.getRegistryName().toString());
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MekanismKey other && other.gas == gas;
    }

    @Override
    public int hashCode() {
        return gas.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(gas);
    }
}
