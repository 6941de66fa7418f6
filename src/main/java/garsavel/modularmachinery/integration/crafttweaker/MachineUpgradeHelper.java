/*
 * Static script helpers that, through RegistryMachineUpgrade, mark items as able to carry
 * upgrades, bind fixed upgrades to items and add upgrades to item stacks. String item ids go
 * through resolve, which fills in a default namespace and throws for ids the item registry lacks.
 * Upgrade names go through requireUpgrade, which throws for names that are not registered. The
 * IItemStack overloads return quietly on null or empty stacks instead of throwing, then unwrap to
 * the internal ItemStack.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineUpgradeHelper")
public final class MachineUpgradeHelper {

    private MachineUpgradeHelper() {
    }

    @ZenCodeType.Method
    public static void registerSupportedItem(String itemId) {
        Item item = resolve(itemId);
        // A fresh single-item stack of the resolved item is what gets registered.
        RegistryMachineUpgrade.addSupportedItem(new ItemStack(item));
    }

    @ZenCodeType.Method
    public static void registerSupportedItem(IItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // The internal stack is passed as the IItemStack exposes it; an empty stack was already
        // ignored above.
        RegistryMachineUpgrade.addSupportedItem(stack.getImmutableInternal());
    }

    @ZenCodeType.Method
    public static void addFixedUpgrade(String itemId, String upgradeName) {
        Item item = resolve(itemId);
        // The item is resolved before the upgrade, so a bad item id is reported even if the
        // upgrade name is also wrong.
        MachineUpgrade upgrade = requireUpgrade(upgradeName);
        RegistryMachineUpgrade.addFixedUpgrade(new ItemStack(item), upgrade);
    }

    @ZenCodeType.Method
    public static void addFixedUpgrade(IItemStack stack, String upgradeName) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        RegistryMachineUpgrade.addFixedUpgrade(stack.getImmutableInternal(), requireUpgrade(upgradeName));
    }

    @ZenCodeType.Method
    public static ItemStack addUpgradeToItemStack(ItemStack stack, String upgradeName) {
        // A null stack, or one that meets the second condition, is handed back unchanged without
        // checking the upgrade name.
        if (stack == null || stack.m_41619_()) {
            return stack;
        }

        // Called only for its exception: an unknown upgrade name throws before the item's support
        // is checked, and the returned value is discarded.
        requireUpgrade(upgradeName);
        // The error names the item by its registry key so the script author can see which item
        // lacks upgrade support.
        if (!RegistryMachineUpgrade.supportsUpgrade(stack)) {
            throw new IllegalArgumentException(
                    "item does not support Modular Machinery upgrades: " + ForgeRegistries.ITEMS.getKey(stack.m_41720_())
            );
        }

        // The name is passed on as given, because requireUpgrade has just confirmed it is
        // registered.
        return RegistryMachineUpgrade.addUpgradeToStack(stack, upgradeName);
    }

    @ZenCodeType.Method
    public static IItemStack addUpgradeToItemStack(IItemStack stack, String upgradeName) {
        if (stack == null || stack.isEmpty()) {
            return stack;
        }

        // Unwraps, reuses the ItemStack overload with all its checks, and wraps the result back
        // into an IItemStack.
        return IItemStack.of(addUpgradeToItemStack(stack.getImmutableInternal(), upgradeName));
    }

    @ZenCodeType.Method
    public static MachineUpgrade getUpgrade(String upgradeName) {
        return requireUpgrade(upgradeName);
    }

    /**
     * Shared lookup that turns a missing prototype into an IllegalArgumentException naming the
     * upgrade.
     */
    private static MachineUpgrade requireUpgrade(String upgradeName) {
        MachineUpgrade upgrade = RegistryMachineUpgrade.getPrototype(upgradeName);
        if (upgrade == null) {
            throw new IllegalArgumentException("unknown Modular Machinery upgrade: " + upgradeName);
        }

        return upgrade;
    }

    private static Item resolve(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            throw new IllegalArgumentException("item id cannot be blank");
        }

        // Ids without a colon get the "minecraft" namespace, so "stone" becomes "minecraft:stone".
        // An id the registry does not hold (its lookup would give air) is an unknown item.
        ResourceLocation id = ResourceLocation.m_135820_(rawId.contains(":") ? rawId : "minecraft:" + rawId);
        // A null id falls through to the same unknown-item error as an id the registry does not
        // contain.
        Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            throw new IllegalArgumentException("unknown item: " + rawId);
        }

        return item;
    }
}
