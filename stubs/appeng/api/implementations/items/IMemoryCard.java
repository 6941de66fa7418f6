// Stand-in for AE2's API (appeng.api.implementations.items.IMemoryCard): an item that carries a machine's settings.
package appeng.api.implementations.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IMemoryCard {
    /** Stores the settings under the name of the machine they came from. */
    void setMemoryCardContents(ItemStack is, String settingsName, CompoundTag data);

    /** The stored name, or "" when the card is empty. */
    String getSettingsName(ItemStack is);

    /** The stored settings; an empty tag when the card is empty. */
    CompoundTag getData(ItemStack is);

    void notifyUser(Player player, MemoryCardMessages msg);
}
