/*
 * Lets a tile hand out its settings as a tag and take them back from one.
 */
package garsavel.modularmachinery.common.tiles.me;

import net.minecraft.nbt.CompoundTag;

public interface SettingsTransfer {
    CompoundTag downloadSettings();

    void uploadSettings(CompoundTag settings);
}
