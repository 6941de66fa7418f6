// Stand-in for AE2 (appeng.items.tools.MemoryCardItem): the memory card, keeping settings in its NBT.
package appeng.items.tools;

import appeng.api.implementations.items.IMemoryCard;
import appeng.api.implementations.items.MemoryCardMessages;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike AE2's card, this stub adds no use action, so a sneaking use in the air does not clear it.
 */
public class MemoryCardItem extends Item implements IMemoryCard {
    public MemoryCardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void setMemoryCardContents(ItemStack is, String settingsName, CompoundTag data) {
        CompoundTag tag = is.m_41784_();
        tag.m_128359_("Config", settingsName);
        tag.m_128365_("Data", data.m_6426_());
    }

    @Override
    public String getSettingsName(ItemStack is) {
        CompoundTag tag = is.m_41783_();
        return tag == null ? "" : tag.m_128461_("Config");
    }

    @Override
    public CompoundTag getData(ItemStack is) {
        CompoundTag tag = is.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_128469_("Data").m_6426_();
    }

    /** A sneaking use reaches the block, which saves its settings onto the card. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Player player) {
        return true;
    }

    @Override
    public void notifyUser(Player player, MemoryCardMessages msg) {
        player.m_5661_(Component.m_237115_("chat.ae2." + msg.name().toLowerCase(Locale.ROOT)), true);
    }
}
