// Stand-in for Forge's event bus (net.minecraftforge.eventbus.api.IEventBus).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods: the static ones of a Class, the instance ones of an object. */
    void register(Object target);

    /** The event type is taken from the listener's own parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Like {@link #addListener(Consumer)}, called before the listeners of lower priorities. */
    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer);

    /** Hands the event to every listener, by priority and then in the order they were added; returns whether it ended cancelled. */
    boolean post(Event event);
}
