/*
 * An item bound to one upgrade type, whose tooltip shows the type's name in aqua. Below it come
 * the descriptions of the upgrades the registry resolves for the stack, or of the type's
 * registered prototype when none resolve. A stack-size note follows when the type stacks above
 * one.
 */
package garsavel.modularmachinery.common.upgrade;

import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class MachineUpgradeItem extends Item {

    private final UpgradeType type;

    public MachineUpgradeItem(UpgradeType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public UpgradeType getUpgradeType() { return this.type; }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // The upgrade's name, then its descriptions. Upgrades resolved from the stack describe
        // themselves; otherwise the registered prototype for this item's type is used.
        tooltip.add(Component.m_237113_(type.getName()).m_130940_(ChatFormatting.AQUA));
        List<MachineUpgrade> installed = RegistryMachineUpgrade.upgradesFor(stack);
        if (installed.isEmpty()) {
            // A stack with no bindings or NBT upgrades still gets descriptions here; the prototype
            // is looked up by type name and is null for an unregistered type, which the null check
            // in the loop skips.
            installed = Collections.singletonList(RegistryMachineUpgrade.getPrototype(type.getName()));
        }
        for (MachineUpgrade upgrade : installed) {
            if (upgrade == null) continue;
            for (String line : upgrade.getDescriptions()) {
                tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
            }
        }
        // A limit of 1 or less adds no line; a type stacking to 16 adds "Stacks up to 16".
        if (type.getMaxStackSize() > 1) {
            tooltip.add(Component.m_237113_("Stacks up to " + type.getMaxStackSize()).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public ItemStack stack() {
        return new ItemStack(this);
    }
}
