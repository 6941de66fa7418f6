/*
 * Single-method test of whether an NBT tag satisfies a pattern.
 */
package garsavel.modularmachinery.common.util.nbt;

import net.minecraft.nbt.Tag;

public interface NbtPattern {
    boolean matches(Tag actual);
}
