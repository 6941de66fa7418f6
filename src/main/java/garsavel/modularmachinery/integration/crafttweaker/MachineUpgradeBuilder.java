/*
 * Wraps one SimpleMachineUpgrade, created from a new UpgradeType, and exposes chainable script
 * methods that add descriptions, machine lists, recipe modifiers, event handlers, a duration
 * multiplier and custom data to it. newBuilder refuses a name the registry already holds, but
 * nothing is registered until buildAndRegister hands the upgrade to RegistryMachineUpgrade. Every
 * event hook funnels into one of two private addEventHandler overloads. The phase-specific hooks
 * pass a predicate on event.phase, so their callbacks only run for START or only for END.
 * modifierKeys is the builder's own memory of modifier keys, and it silently drops repeats.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.data.IData;

import garsavel.modularmachinery.common.event.machine.ControllerGUIRenderEvent;
import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.event.machine.MachineStructureFormedEvent;
import garsavel.modularmachinery.common.event.machine.MachineStructureUpdateEvent;
import garsavel.modularmachinery.common.event.machine.MachineTickEvent;
import garsavel.modularmachinery.common.event.machine.Phase;
import garsavel.modularmachinery.common.event.machine.SmartInterfaceUpdateEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.FactoryRecipeTickEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeCheckEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFailureEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeFinishEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeStartEvent;
import garsavel.modularmachinery.common.event.recipe.RecipeTickEvent;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.SimpleMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.UpgradeType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineUpgradeBuilder")
public final class MachineUpgradeBuilder {

    private final SimpleMachineUpgrade upgrade;
    /**
     * Keys this builder has already passed to upgrade.scale. Only calls made through this builder
     * are recorded here.
     */
    private final Set<String> modifierKeys = new HashSet<>();

    private MachineUpgradeBuilder(SimpleMachineUpgrade upgrade) {
        this.upgrade = upgrade;
    }

    @ZenCodeType.Method
    public static MachineUpgradeBuilder newBuilder(String name, String localizedName, float tooltipAddition, int maxStack) {
        // The name is checked only when the builder is created. Two builders with the same name
        // both pass this check if neither has called buildAndRegister yet.
        if (RegistryMachineUpgrade.getPrototype(name) != null) {
            throw new IllegalArgumentException("upgrade '" + name + "' is already registered");
        }
        // 1 is the smallest accepted stack size, so 0 or -3 throws here before any UpgradeType is
        // made.
        if (maxStack < 1) {
            throw new IllegalArgumentException("maxStack must be at least one");
        }

        return new MachineUpgradeBuilder(new SimpleMachineUpgrade(
                new UpgradeType(name, localizedName, tooltipAddition, maxStack)
        ));
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addDescriptions(String... descriptions) {
        // A null array and null entries are skipped rather than rejected. The remaining strings
        // are passed to describe in argument order.
        if (descriptions != null) {
            for (String description : descriptions) {
                if (description != null) {
                    upgrade.describe(description);
                }
            }
        }

        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder setBusGUIDescriptionHandler(MachineUpgradeDescriptionHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("bus GUI description handler cannot be null");
        }

        // The method reference adapts the script interface to the handler type that the upgrade
        // expects. A null handler is rejected above, so the reference never wraps null.
        upgrade.setBusGUIDescriptionHandler(handler::apply);
        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addBusGUIDescriptions(String... descriptions) {
        if (descriptions != null) {
            for (String description : descriptions) {
                if (description != null) {
                    upgrade.describeBus(description);
                }
            }
        }

        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addCompatibleMachines(String... machineNames) {
        addMachines(machineNames, true);
        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addIncompatibleMachines(String... machineNames) {
        addMachines(machineNames, false);
        return this;
    }

    /**
     * Null or blank names are skipped. The first unknown name throws, so names earlier in the same
     * array stay added while later ones are never looked up.
     */
    private void addMachines(String[] names, boolean compatible) {
        if (names == null) {
            return;
        }

        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }

            // Only the text after the first colon is looked up, so "modularmachinery:crusher" and
            // "crusher" both search for "crusher", and "a:b:c" searches for "b:c".
            DynamicMachine machine = MachineReloadListener.getLoader()
                    .findByName(name.contains(":") ? name.substring(name.indexOf(':') + 1) : name);
            if (machine == null) {
                throw new IllegalArgumentException("unknown Modular Machinery machine: " + name);
            }

            // The machine's own registry name is stored, not the string the script passed.
            if (compatible) {
                upgrade.getType().addCompatibleMachine(machine.getRegistryName());
            } else {
                upgrade.getType().addIncompatibleMachine(machine.getRegistryName());
            }
        }
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addModifier(boolean stackAble, String modifierKey, RecipeModifier modifier) {
        if (modifier == null) {
            throw new IllegalArgumentException("modifier cannot be null");
        }
        if (modifierKey == null || modifierKey.isBlank()) {
            throw new IllegalArgumentException("modifier key cannot be blank");
        }
        // A repeated key returns before anything changes, so the first modifier for a key wins. A
        // second call with different values is silently ignored.
        if (!modifierKeys.add(modifierKey)) {
            return this;
        }

        // Each field of the RecipeModifier is passed separately alongside the key and the stacking
        // flag.
        upgrade.scale(
                modifierKey,
                modifier.getTarget(),
                modifier.getIOTarget(),
                modifier.getOperation(),
                modifier.getModifier(),
                modifier.isChance(),
                stackAble
        );
        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addModifier(
            boolean stackAble,
            String modifierKey,
            String target,
            String io,
            float modifier,
            int operation,
            boolean isChance
    ) {
        // The IOType is chosen before validation: "Output" gives OUTPUT and anything else
        // provisionally gives INPUT. The next check then throws for anything other than input or
        // output in any case, including null, so "in" never reaches INPUT.
        IOType ioType = "output".equalsIgnoreCase(io) ? IOType.OUTPUT : IOType.INPUT;
        if (!("input".equalsIgnoreCase(io) || "output".equalsIgnoreCase(io))) {
            throw new IllegalArgumentException("modifier io must be input or output");
        }

        // Delegates to the first overload, which checks the key and drops duplicate keys.
        return addModifier(stackAble, modifierKey, new RecipeModifier(target, ioType, modifier, operation, isChance));
    }

    @ZenCodeType.Method
    @Deprecated
    public MachineUpgradeBuilder addRecipeCheckHandler(UpgradeEventHandler callback) {
        // No phase filter is applied, so this callback receives every RecipeCheckEvent, whatever
        // its phase.
        return addEventHandler(RecipeCheckEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addPreRecipeCheckHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeCheckEvent.class, callback, event -> event.phase == Phase.START);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addPostRecipeCheckHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeCheckEvent.class, callback, event -> event.phase == Phase.END);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addRecipeStartHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeStartEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addRecipePreTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeTickEvent.class, callback, event -> event.phase == Phase.START);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addRecipePostTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeTickEvent.class, callback, event -> event.phase == Phase.END);
    }

    @ZenCodeType.Method
    @Deprecated
    public MachineUpgradeBuilder addRecipeTickHandler(UpgradeEventHandler callback) {
        // The old tick hook maps onto the post-tick hook, so it only fires in the END phase.
        return addRecipePostTickHandler(callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addRecipeFailureHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeFailureEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addRecipeFinishHandler(UpgradeEventHandler callback) {
        return addEventHandler(RecipeFinishEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addFactoryRecipeStartHandler(UpgradeEventHandler callback) {
        return addEventHandler(FactoryRecipeStartEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addFactoryRecipePreTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(FactoryRecipeTickEvent.class, callback, event -> event.phase == Phase.START);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addFactoryRecipePostTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(FactoryRecipeTickEvent.class, callback, event -> event.phase == Phase.END);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addFactoryRecipeFailureHandler(UpgradeEventHandler callback) {
        return addEventHandler(FactoryRecipeFailureEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addFactoryRecipeFinishHandler(UpgradeEventHandler callback) {
        return addEventHandler(FactoryRecipeFinishEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addMachinePreTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(MachineTickEvent.class, callback, event -> event.phase == Phase.START);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addMachinePostTickHandler(UpgradeEventHandler callback) {
        return addEventHandler(MachineTickEvent.class, callback, event -> event.phase == Phase.END);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addStructureFormedHandler(UpgradeEventHandler callback) {
        return addEventHandler(MachineStructureFormedEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addStructureUpdateHandler(UpgradeEventHandler callback) {
        return addEventHandler(MachineStructureUpdateEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addControllerGUIRenderHandler(UpgradeEventHandler callback) {
        return addEventHandler(ControllerGUIRenderEvent.class, callback);
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder addSmartInterfaceUpdateHandler(UpgradeEventHandler callback) {
        return addEventHandler(SmartInterfaceUpdateEvent.class, callback);
    }

    /**
     * Unfiltered variant: the callback runs for every event of the given class that the upgrade
     * dispatches.
     */
    private <E extends MachineEvent> MachineUpgradeBuilder addEventHandler(
            Class<E> eventType,
            UpgradeEventHandler callback
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("upgrade event callback cannot be null");
        }

        upgrade.addEventHandler(eventType, (event, instance) -> callback.handle(event, instance));
        return this;
    }

    /**
     * Every caller in this class supplies a non-null lambda as the filter, so the filter is not
     * checked for null.
     */
    private <E extends MachineEvent> MachineUpgradeBuilder addEventHandler(
            Class<E> eventType,
            UpgradeEventHandler callback,
            Predicate<E> filter
    ) {
        if (callback == null) {
            throw new IllegalArgumentException("upgrade event callback cannot be null");
        }

        // The filter is tested inside the handler each time the event fires, not once at
        // registration.
        upgrade.addEventHandler(eventType, (event, instance) -> {
            if (filter.test(event)) {
                callback.handle(event, instance);
            }
        });
        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder duration(float multiplier) {
        // Written as a negated comparison so that NaN is rejected along with 0 and negatives. For
        // example, 0.5 passes, while 0.0 and NaN throw.
        if (!(multiplier > 0.0F)) {
            throw new IllegalArgumentException("duration multiplier must be positive");
        }

        upgrade.duration(multiplier);
        return this;
    }

    @ZenCodeType.Method
    public MachineUpgradeBuilder setCustomData(IData customData) {
        // Only IData whose internal value is a CompoundTag binds the tag variable. List or
        // primitive data, and null, are rejected.
        if (customData == null || !(customData.getInternal() instanceof CompoundTag tag)) {
            throw new IllegalArgumentException("customData must be a compound IData value");
        }

        upgrade.setCustomData(tag);
        return this;
    }

    @ZenCodeType.Method
    public void buildAndRegister() {
        // The duplicate-name check happened in newBuilder and is not repeated here.
        RegistryMachineUpgrade.registerPrototype(upgrade);
    }

    @ZenCodeType.Method
    public SimpleMachineUpgrade getUpgrade() {
        // Returns the builder's own upgrade object, so changes made through it are what
        // buildAndRegister later passes to the registry.
        return upgrade;
    }
}
