/*
 * Exposes static script functions that attach handlers to named machines' events. Most of them go
 * through register, which queues a CraftTweaker runtime action; the handler reaches
 * ScriptMachineEventRegistry only when that action is applied for the reload-listener load source.
 * Pre-tick and post-tick both subscribe to MachineTickEvent and filter it by phase. The animation
 * hook skips the action and registers with the GeckoLib model registry at once. The cast helpers
 * let a script narrow a general MachineEvent.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.CraftTweakerConstants;
import com.blamejared.crafttweaker.api.action.base.IRuntimeAction;
import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.zencode.IScriptLoadSource;

import garsavel.modularmachinery.common.event.machine.ControllerGUIRenderEvent;
import garsavel.modularmachinery.common.event.machine.ControllerModelGetEvent;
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
import garsavel.modularmachinery.common.geo.ControllerModelAnimationEvent;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.geo.MachineGeoModel;
import garsavel.modularmachinery.common.machine.ScriptMachineEventRegistry;

import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;

@ZenRegister
@Name("mods.modularmachinery.MMEvents")
public final class MMEventsFacade {
    /**
     * Only static members are used, so no instances are made.
     */
    private MMEventsFacade() {}

    /**
     * A true result means the action was queued, not that the handler is already registered.
     */
    private static <T extends MachineEvent> boolean register(String machine,
                                     Class<T> type, Consumer<T> cb) {
        // A null callback queues nothing and reports false.
        if (cb == null) return false;

        // Register through CraftTweaker's runtime action.
        CraftTweakerAPI.apply(new IRuntimeAction() {

            // Actions from any other load source are skipped, so apply never runs for them.
            @Override
            public boolean shouldApplyOn(IScriptLoadSource source, Logger logger) {
                // Only apply for the reload listener script load source.
                return source.id()
                    .equals(CraftTweakerConstants.RELOAD_LISTENER_SOURCE_ID);
            }

            @Override
            public void apply() {
                // The handler is stored under both the machine name and the event class; which
                // events reach it depends on that registry.
                ScriptMachineEventRegistry.register(machine, type, cb);
            }

            @Override
            public String describe() {
                // For example, "Register Modular Machinery MachineTickEvent handler for foo".
                return "Register Modular Machinery " + type.getSimpleName()
                     + " handler for " + machine;
            }

            @Override
            public String systemName() {
                return "ModularMachinery";
            }
        });

        return true;
    }

    @Method
    public static boolean onStructureFormed(
        String machine,
        Consumer<MachineStructureFormedEvent> cb
    ) {
        return register(machine, MachineStructureFormedEvent.class, cb);
    }

    @Method
    public static boolean onStructureUpdate(
        String machine,
        Consumer<MachineStructureUpdateEvent> cb
    ) {
        return register(machine, MachineStructureUpdateEvent.class, cb);
    }

    @Method
    public static boolean onMachinePreTick(
        String m,
        Consumer<MachineTickEvent> cb
    ) {
        // The null check comes first because the wrapping lambda is never null, so register could
        // not report a missing callback. Pre-tick and post-tick handlers share the
        // MachineTickEvent class, and each wrapper forwards only its own phase.
        return cb != null && register(
            m,
            MachineTickEvent.class,
            e -> {
                // An END-phase tick passes through this wrapper without calling cb.
                if (e.phase == Phase.START) cb.accept(e);
            }
        );
    }

    @Method
    public static boolean onMachinePostTick(
        String m,
        Consumer<MachineTickEvent> cb
    ) {
        return cb != null && register(
            m,
            MachineTickEvent.class,
            e -> {
                if (e.phase == Phase.END) cb.accept(e);
            }
        );
    }

    @Method
    @Deprecated
    public static boolean onMachineTick(
        String m,
        Consumer<MachineTickEvent> cb
    ) {
        // Kept as an alias, so its handlers run at Phase.END.
        return onMachinePostTick(m, cb);
    }

    @Method
    public static boolean onSmartInterfaceUpdate(
        String m,
        Consumer<SmartInterfaceUpdateEvent> cb
    ) {
        return register(m, SmartInterfaceUpdateEvent.class, cb);
    }

    @Method
    public static boolean onControllerGUIRender(
        String machine,
        Consumer<ControllerGUIRenderEvent> cb
    ) {
        return register(machine, ControllerGUIRenderEvent.class, cb);
    }

    @Method
    public static boolean onControllerModelGet(
        String machine,
        Consumer<ControllerModelGetEvent> cb
    ) {
        return register(machine, ControllerModelGetEvent.class, cb);
    }

    @Method
    public static boolean onControllerModelAnimation(
        String machine, Consumer<ControllerModelAnimationEvent> cb) {
        // Checked before the model lookup, so a null callback returns false even for a machine
        // with no model.
        if (cb == null) return false;
        // No runtime action is queued here, so the handler is added at call time whatever the load
        // source.
        MachineGeoModel model = GeoMachineModelRegistry.get(machine);
        // The machine's model must already be registered when the script calls this, or the call
        // throws instead of returning false.
        if (model == null) throw new IllegalArgumentException(
            "no GeckoLib model registered for machine: " + machine);
        GeoMachineModelRegistry.addAnimationHandler(machine, cb);
        return true;
    }

    // Explicit cast helpers; each returns null when the event is of another type.
    @Method public static RecipeCheckEvent castToRecipeCheckEvent(MachineEvent e){return e instanceof RecipeCheckEvent x?x:null;}
    /**
     * A script can branch on a null result; for example, castToRecipeTickEvent given a
     * MachineTickEvent yields null.
     */
    @Method public static RecipeStartEvent castToRecipeStartEvent(MachineEvent e){return e instanceof RecipeStartEvent x?x:null;}
    @Method public static RecipeTickEvent castToRecipeTickEvent(MachineEvent e){return e instanceof RecipeTickEvent x?x:null;}
    @Method public static RecipeFailureEvent castToRecipeFailureEvent(MachineEvent e){return e instanceof RecipeFailureEvent x?x:null;}
    @Method public static RecipeFinishEvent castToRecipeFinishEvent(MachineEvent e){return e instanceof RecipeFinishEvent x?x:null;}
    @Method public static MachineStructureFormedEvent castToMachineStructureFormedEvent(MachineEvent e){return e instanceof MachineStructureFormedEvent x?x:null;}
    @Method public static MachineStructureUpdateEvent castToMachineStructureUpdateEvent(MachineEvent e){return e instanceof MachineStructureUpdateEvent x?x:null;}
    /**
     * The returned event still carries its phase, so a handler registered through onMachineTick
     * can tell START from END.
     */
    @Method public static MachineTickEvent castToMachineTickEvent(MachineEvent e){return e instanceof MachineTickEvent x?x:null;}
    @Method public static ControllerModelGetEvent castToControllerModelGetEvent(MachineEvent e){return e instanceof ControllerModelGetEvent x?x:null;}
    @Method public static SmartInterfaceUpdateEvent castToSmartInterfaceUpdateEvent(MachineEvent e){return e instanceof SmartInterfaceUpdateEvent x?x:null;}
    /**
     * Factory variants have their own helpers, so a script can narrow to them the same way.
     */
    @Method public static FactoryRecipeStartEvent castToFactoryRecipeStartEvent(MachineEvent e){return e instanceof FactoryRecipeStartEvent x?x:null;}
    @Method public static FactoryRecipeTickEvent castToFactoryRecipeTickEvent(MachineEvent e){return e instanceof FactoryRecipeTickEvent x?x:null;}
    @Method public static FactoryRecipeFailureEvent castToFactoryRecipeFailureEvent(MachineEvent e){return e instanceof FactoryRecipeFailureEvent x?x:null;}
    @Method public static FactoryRecipeFinishEvent castToFactoryRecipeFinishEvent(MachineEvent e){return e instanceof FactoryRecipeFinishEvent x?x:null;}
}
