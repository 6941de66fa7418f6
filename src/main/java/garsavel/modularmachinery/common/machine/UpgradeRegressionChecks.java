/*
 * Runs a fixed sequence of checks against the upgrade API and throws an AssertionError carrying a
 * message for the first broken contract. It covers the compatible-machine list, copies that keep
 * custom data, description handlers, keyed modifiers and event callbacks, an NBT round trip, and
 * registry bindings of upgrades to items and fixed stacks. It also covers a dynamic upgrade that
 * reads item data, and clearing script registrations. All registry checks share static state in
 * RegistryMachineUpgrade, so the order matters: prototypes and supported items are registered
 * before stacks are tagged or looked up, and the clear is checked only after every lookup.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.event.machine.MachineTickEvent;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.SimpleDynamicMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.SimpleMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.UpgradeType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Executable invariants for the public upgrade contracts.
 */
public final class UpgradeRegressionChecks {
    private UpgradeRegressionChecks() {
    }

    /**
     * Each section mutates shared registry state. The last block relies on objects made earlier,
     * such as sameDamageDifferentTag, to prove that clearScriptRegistrations removed those earlier
     * registrations.
     */
    public static void run() {
        String upgradeName = "regression_ct_upgrade";
        UpgradeType type = new UpgradeType(upgradeName, "Regression Upgrade", 1F, 3);
        type.addCompatibleMachine("regression_machine");
        require(type.isCompatible("regression_machine") && !type.isCompatible("other_machine"),
                "upgrade compatible-machine allow-list is not enforced");

        SimpleMachineUpgrade upgrade = SimpleMachineUpgrade.of(type)
                .scale("modularmachinery:item", IOType.INPUT, 1, 2F, false, true)
                .duration(0.5F);
        upgrade.setBusGUIDescriptionHandler(ctx -> new String[]{"mode=" + ctx.getCustomData().m_128461_("mode")});
        CompoundTag customData = new CompoundTag();
        customData.m_128359_("mode", "boost");
        upgrade.setCustomData(customData);
        // A fresh copy is made for each check, so neither result can depend on an earlier copy.
        require(upgrade.copy().getCustomData().m_128461_("mode").equals("boost"),
                "upgrade copy lost customData");
        require(upgrade.copy().getBusGUIDescriptions().contains("mode=boost"),
                "upgrade copy lost dynamic bus description handler");

        SimpleMachineUpgrade keyed = SimpleMachineUpgrade.of(new UpgradeType("regression_keyed_upgrade", "Keyed Upgrade", 1F, 3));
        keyed.scale("same_key", "modularmachinery:item", IOType.INPUT, 1, 2F, false, true);
        // Exactly one entry must exist in the plain modifier list, so a keyed scale counts once
        // there and also appears under its key.
        require(keyed.keyedRequirementsModifiers().containsKey("same_key") && keyed.requirementsModifiers().size() == 1,
                "keyed upgrade modifier was not retained");

        // An AtomicInteger lets the lambda change a counter captured from this scope.
        AtomicInteger handledEvents = new AtomicInteger();
        upgrade.addEventHandler(MachineTickEvent.class, (event, instance) -> handledEvents.incrementAndGet());
        // The handler is added before copying, so the copy must carry it. Calling the copy's
        // handler raises the original counter to 1, which shows the copy calls the same callback.
        MachineUpgrade copy = upgrade.copy();
        require(copy.eventHandlers(MachineTickEvent.class).size() == 1,
                "upgrade copy lost its event callback");
        ((BiConsumer) copy.eventHandlers(MachineTickEvent.class).get(0)).accept(new MachineTickEvent(null, Phase.START), copy);
        require(handledEvents.get() == 1, "copied upgrade event callback did not execute");

        CompoundTag persisted = upgrade.writeNBT();
        SimpleMachineUpgrade restored = SimpleMachineUpgrade.of(type);
        restored.readNBT(persisted);
        // The identity check requires that the restored custom data is a different object from the
        // whole written tag, not just equal in content.
        require(restored.getCustomData().m_128461_("mode").equals("boost")
                        && persisted != restored.getCustomData(),
                "upgrade customData NBT roundtrip failed");

        // Registering the prototype under upgradeName lets addUpgradeToStack tag stacks by that
        // name. addSupportedItem binds the item so that tagged stacks of it resolve.
        RegistryMachineUpgrade.registerPrototype(upgrade);
        RegistryMachineUpgrade.addSupportedItem(new ItemStack(Items.f_42415_));
        ItemStack tagged = RegistryMachineUpgrade.addUpgradeToStack(new ItemStack(Items.f_42415_), upgradeName);
        require(RegistryMachineUpgrade.supportsUpgrade(tagged), "supported item did not accept a tagged upgrade");
        require(RegistryMachineUpgrade.upgradesFor(tagged).size() == 1, "tagged item did not resolve exactly one upgrade");
        require(RegistryMachineUpgrade.upgradesFor(tagged).get(0).durationMultiplier() == 0.5F,
                "tagged item resolved the wrong upgrade prototype");
        // An unrelated "pack_marker" entry in the stack tag must not stop a supported item from
        // matching.
        ItemStack sameItemDifferentTag = new ItemStack(Items.f_42415_);
        sameItemDifferentTag.m_41784_().m_128359_("pack_marker", "different");
        require(RegistryMachineUpgrade.supportsUpgrade(sameItemDifferentTag),
                "supported item matching incorrectly compared unrelated NBT");

        // This stack carries a registered upgrade name, but its item was never added as supported,
        // so both lookups must reject it.
        ItemStack forged = RegistryMachineUpgrade.addUpgradeToStack(new ItemStack(Items.f_42616_), upgradeName);
        require(!RegistryMachineUpgrade.supportsUpgrade(forged) && RegistryMachineUpgrade.upgradesFor(forged).isEmpty(),
                "an upgrade NBT tag on an unregistered item bypassed the item binding");

        // The fixed binding is made for a stack with value 3 set. A stack with the same value and
        // an extra tag must match, while value 4 must not.
        ItemStack fixedDamaged = new ItemStack(Items.f_42385_);
        fixedDamaged.m_41721_(3);
        RegistryMachineUpgrade.addFixedUpgrade(fixedDamaged, upgrade);
        ItemStack sameDamageDifferentTag = new ItemStack(Items.f_42385_);
        sameDamageDifferentTag.m_41721_(3);
        sameDamageDifferentTag.m_41784_().m_128359_("pack_marker", "ignored");
        ItemStack differentDamage = new ItemStack(Items.f_42385_);
        differentDamage.m_41721_(4);
        require(RegistryMachineUpgrade.supportsUpgrade(sameDamageDifferentTag)
                        && !RegistryMachineUpgrade.supportsUpgrade(differentDamage),
                "fixed upgrade matching did not follow item-plus-damage semantics");

        String dynamicName = "regression_dynamic_upgrade";
        SimpleDynamicMachineUpgrade dynamic = new SimpleDynamicMachineUpgrade(new UpgradeType(dynamicName, "Dynamic Regression Upgrade", 1F, 2));
        dynamic.setDescriptionHandler(ctx -> new String[]{"mode=" + ctx.getItemDataTag().m_128461_("mode")});
        RegistryMachineUpgrade.registerPrototype(dynamic);
        RegistryMachineUpgrade.addSupportedItem(new ItemStack(Items.f_42417_));
        ItemStack dynamicStack = RegistryMachineUpgrade.addUpgradeToStack(new ItemStack(Items.f_42417_), dynamicName);
        // The item-data compound is created first and then filled on the next line; the
        // description handler reads "mode" from it.
        dynamicStack.m_41784_().m_128365_("modularmachinery_upgrade_item_data", new CompoundTag());
        dynamicStack.m_41783_().m_128469_("modularmachinery_upgrade_item_data").m_128359_("mode", "dynamic");
        // If no resolved upgrade is a SimpleDynamicMachineUpgrade, orElseThrow fails with
        // NoSuchElementException instead of the AssertionError that require throws.
        SimpleDynamicMachineUpgrade dynamicCopy = RegistryMachineUpgrade.upgradesFor(dynamicStack).stream()
                .filter(SimpleDynamicMachineUpgrade.class::isInstance)
                .map(SimpleDynamicMachineUpgrade.class::cast)
                .findFirst()
                .orElseThrow();
        require(dynamicCopy.getDescriptions().contains("mode=dynamic"),
                "dynamic upgrade did not read item data or evaluate its description handler");

        RegistryMachineUpgrade.clearScriptRegistrations();
        require(RegistryMachineUpgrade.getPrototype(upgradeName) == null,
                "script upgrade survived the CraftTweaker reload clear");
        require(RegistryMachineUpgrade.getPrototype(dynamicName) == null,
                "dynamic script upgrade survived the CraftTweaker reload clear");
        require(!RegistryMachineUpgrade.supportsUpgrade(sameDamageDifferentTag),
                "script fixed binding survived the CraftTweaker reload clear");
    }

    /**
     * The explicit throw makes checks fail whether or not JVM assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
