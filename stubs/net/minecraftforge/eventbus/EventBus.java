// Stand-in for Forge's event bus (net.minecraftforge.eventbus.EventBus): a plain, reflective implementation of IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, Type genericFilter, Consumer<Event> action, EventPriority priority) {
        boolean accepts(Event event) {
            // No later listener gets a cancelled event here, while Forge lets a listener opt in
            // with receiveCanceled.
            if (!eventType.isInstance(event) || event.isCanceled()) return false;
            return genericFilter == null
                    || (event instanceof GenericEvent<?> generic && genericFilter.equals(generic.getGenericType()));
        }
    }

    /** By priority, then in the order they were added. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private void add(Listener listener) {
        int at = listeners.size();
        while (at > 0 && listeners.get(at - 1).priority().compareTo(listener.priority()) > 0) at--;
        listeners.add(at, listener);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
                }
                method.setAccessible(true);
                Type param = method.getGenericParameterTypes()[0];
                Type filter = null;
                if (param instanceof ParameterizedType p && GenericEvent.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    Type arg = p.getActualTypeArguments()[0];
                    filter = arg instanceof ParameterizedType pa ? pa.getRawType() : arg instanceof Class<?> ? arg : null;
                }
                Object receiver = statics ? null : target;
                // Every method registered this way gets NORMAL priority, while Forge reads the
                // priority from its @SubscribeEvent.
                add(new Listener(method.getParameterTypes()[0], filter, event -> invoke(method, receiver, event), EventPriority.NORMAL));
            }
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // Forge rejects GenericEvent types here and points to addGenericListener, but this stub
        // takes them and matches them for every generic type.
        add(new Listener(eventTypeOf(consumer), null, e -> consumer.accept((T) e), priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        add(new Listener(eventTypeOf(consumer), genericClassFilter, e -> consumer.accept((T) e), EventPriority.NORMAL));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Cannot tell the event type of listener " + consumer);
        }
        return (Class<T>) type;
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.accepts(event)) listener.action().accept(event);
        }
        return event.isCanceled();
    }
}
