// Stand-in for Blood Magic's blood orb item: carries one orb tier, and binds itself to the first player who uses it.
package wayoftime.bloodmagic.common.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import wayoftime.bloodmagic.core.data.Binding;

public class ItemBloodOrb extends Item implements IBloodOrb {
    private final BloodOrb orb;

    public ItemBloodOrb(BloodOrb orb) {
        super(new Item.Properties().m_41487_(1));
        this.orb = orb;
    }

    @Override
    public BloodOrb getOrb(ItemStack stack) {
        return orb;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // This stub only binds an unbound orb to its user on the server, whereas Blood Magic's orb
        // also turns the user's health into soul network essence.
        if (!level.f_46443_ && Binding.fromStack(stack) == null) {
            stack.m_41784_().m_128365_("binding", new Binding(player.m_20148_(), player.m_36316_().getName()).serializeNBT());
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
