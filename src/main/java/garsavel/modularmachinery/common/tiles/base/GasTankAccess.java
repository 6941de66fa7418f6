/*
 * Read and write access to one gas store: presence, amount, capacity, its NBT form, and which
 * transfer directions it allows.
 */
package garsavel.modularmachinery.common.tiles.base;

import net.minecraft.nbt.CompoundTag;

public interface GasTankAccess {

    boolean hasGas();

    long getGasAmount();

    long getGasCapacity();

    CompoundTag getGasTag();

    void setGasTag(CompoundTag tag);

    void clearGas();

    boolean canAcceptGas();

    boolean canExtractGas();
}
