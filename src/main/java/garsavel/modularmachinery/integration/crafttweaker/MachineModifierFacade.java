package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.action.base.IRuntimeAction;
import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;

import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.openzen.zencode.java.ZenCodeType;

/**
 * Script entry points that change a loaded machine's definition: its factory thread ceiling, its
 * core threads and its smart interface types. The changes are queued as CraftTweaker actions and
 * reach only the server's definitions, so a client script run never changes them.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineModifier")
public final class MachineModifierFacade {

    private MachineModifierFacade() {
    }

    @ZenCodeType.Method
    public static void setMaxThreads(String machineName, int maxThreads) {
        // 0 is allowed: a factory with no dynamic threads runs only its core threads.
        if (maxThreads < 0) {
            throw new IllegalArgumentException("maxThreads cannot be negative");
        }
        modify(machineName, "set max threads to " + maxThreads, machine -> machine.setMaxThreads(maxThreads));
    }

    @ZenCodeType.Method
    public static boolean addCoreThread(String machineName, FactoryRecipeThreadBuilder thread) {
        if (thread == null) {
            throw new IllegalArgumentException("core thread cannot be null");
        }
        // The builder's lists are copied now, so script changes after this call do not reach the
        // machine. A thread of the same name replaces the earlier one.
        var recipes = thread.getRecipeNames();
        var permanent = thread.getPermanentModifiers();
        var semiPermanent = thread.getSemiPermanentModifiers();
        modify(machineName, "add core thread " + thread.getThreadName(), machine ->
                machine.addCoreThreadPreset(thread.getThreadName(), recipes, permanent, semiPermanent));
        return true;
    }

    @ZenCodeType.Method
    public static void addSmartInterfaceType(String machineName, SmartInterfaceTypeBuilder type) {
        if (type == null) {
            throw new IllegalArgumentException("smart interface type cannot be null");
        }
        modify(machineName, "add smart interface type " + type.value().getType(),
                machine -> machine.addSmartInterfaceType(type.value()));
    }

    /**
     * Anything up to the first colon is dropped, as MachineUpgradeBuilder does, and an unknown
     * machine throws at once. The change runs when CraftTweaker applies the action, against the
     * server definition loaded at that time.
     */
    private static void modify(String machineName, String change, Consumer<DynamicMachine> action) {
        if (machineName == null || machineName.isBlank()) {
            throw new IllegalArgumentException("machine name cannot be empty");
        }
        String name = machineName.contains(":") ? machineName.substring(machineName.indexOf(':') + 1) : machineName;
        if (MachineReloadListener.getLoader().findByName(name) == null) {
            throw new IllegalArgumentException("unknown Modular Machinery machine: " + machineName);
        }
        CraftTweakerAPI.apply(new IRuntimeAction() {
            // Only server scripts loaded by the reload listener change definitions.
            @Override
            public boolean shouldApplyOn(IScriptLoadSource source, Logger logger) {
                return source.id().equals(CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID);
            }

            @Override
            public void apply() {
                DynamicMachine machine = MachineReloadListener.serverDefinitions().machines().findByName(name);
                if (machine != null) {
                    action.accept(machine);
                }
            }

            @Override
            public String describe() {
                return "Modular Machinery machine " + name + ": " + change;
            }

            @Override
            public String systemName() {
                return "ModularMachinery";
            }
        });
    }
}
