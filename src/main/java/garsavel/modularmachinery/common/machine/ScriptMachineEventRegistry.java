/*
 * Keeps script-registered callbacks for machine events, keyed by machine name and then by exact
 * event class. Registration and clearing lock the class; dispatch copies the matching list under
 * the same lock, then calls each handler outside it in registration order.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.event.machine.MachineEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ScriptMachineEventRegistry {
    /**
     * LinkedHashMap and ArrayList keep handlers in the order they were registered.
     */
    private static final Map<String, Map<Class<?>, List<Consumer<Object>>>> HANDLERS = new LinkedHashMap<>();

    private ScriptMachineEventRegistry() {}

    public static synchronized void clear() {
        HANDLERS.clear();
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends MachineEvent> void register(String machineName, Class<T> eventType, Consumer<T> callback) {
        // Invalid registrations are dropped without an error.
        if (machineName == null || machineName.isBlank() || eventType == null || callback == null) return;
        HANDLERS.computeIfAbsent(machineName, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(eventType, ignored -> new ArrayList<>())
                .add((Consumer<Object>) (Consumer<?>) callback);
    }

    public static void dispatch(MachineEvent event) {
        if (event == null || event.getController() == null) return;
        String machine = event.getController().getMachineName();
        if (machine == null || machine.isBlank()) return;
        List<Consumer<Object>> handlers;
        synchronized (ScriptMachineEventRegistry.class) {
            Map<Class<?>, List<Consumer<Object>>> byType = HANDLERS.get(machine);
            // The lookup uses the event's runtime class, so a handler registered for a supertype
            // is not matched.
            handlers = byType == null ? List.of() : List.copyOf(byType.getOrDefault(event.getClass(), List.of()));
        }
        for (Consumer<Object> handler : handlers) {
            try {
                handler.accept(event);
            } catch (Throwable t) {
                Modularmachinery.LOG.warn("[MMCE] CraftTweaker machine event handler failed for {}", machine, t);
            }
            // Once a handler cancels the event, no later handler is called.
            if (event.isCanceled()) break;
        }
    }
}
