// Stand-in for Blood Magic's blood orb item interface (wayoftime.bloodmagic.common.item.IBloodOrb).
package wayoftime.bloodmagic.common.item;

import net.minecraft.world.item.ItemStack;

public interface IBloodOrb {
    BloodOrb getOrb(ItemStack stack);
}
