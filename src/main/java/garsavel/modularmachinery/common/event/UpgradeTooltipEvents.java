/*
 * Appends upgrade descriptions to item tooltips. Stacks that are empty or are a MachineUpgradeItem
 * are skipped. For any other stack, every upgrade that RegistryMachineUpgrade.upgradesFor returns
 * adds each of its description strings as a gray line.
 */
package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.MachineUpgradeItem;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the description lines of every upgrade registered for an item (via {@link RegistryMachineUpgrade})
 * to that item's tooltip. {@link MachineUpgradeItem} stacks are skipped.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UpgradeTooltipEvents {

    private UpgradeTooltipEvents() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_() || stack.m_41720_() instanceof MachineUpgradeItem) {
            return;
        }
        // Lines are appended after those already in the tooltip, ordered by upgrade and then by
        // description. A stack with no upgrades gets nothing added.
        for (MachineUpgrade upgrade : RegistryMachineUpgrade.upgradesFor(stack)) {
            for (String line : upgrade.getDescriptions()) {
                event.getToolTip().add(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
            }
        }
    }
}
