// Stand-in for Forge (net.minecraftforge.common.util.INBTSerializable): something that saves to and loads from one tag.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
