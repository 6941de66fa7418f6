// Stand-in for ZenCode's binding of Java classes to scripts (org.openzen.zencode.java.JavaNativeModule): finds the
// classes scripts import by their @ZenCodeType.Name, calls public methods and @ZenCodeType.Getter properties by
// reflection (the overload picked by argument count and type, varargs packed), and converts script values to the
// parameter types: numbers, arrays to Java arrays, maps and arrays to IData / NBT, lambdas to the parameter's
// functional interface (a java.lang.reflect.Proxy).
package org.openzen.zencode.java;

import com.blamejared.crafttweaker.api.data.IData;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.fml.loading.PluginScanner;

public final class JavaNativeModule {
    /** A script lambda: called with the functional interface's arguments, returns its value. */
    public interface ScriptFunction {
        Object call(Object[] args);
    }

    /** A class named in a script (by import), whose static methods it calls. */
    public record StaticRef(Class<?> type) {
    }

    private static final Object NO = new Object();
    private static Map<String, Class<?>> named;
    private static final ClassValue<List<Method>> METHODS = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            return publicMethods(type);
        }
    };

    private JavaNativeModule() {
    }

    /** The class a script imports as NAME (its @ZenCodeType.Name), or null. */
    public static synchronized Class<?> byName(String name) {
        if (named == null) {
            named = new HashMap<>();
            for (Class<?> type : PluginScanner.find(ZenCodeType.Name.class)) named.put(type.getAnnotation(ZenCodeType.Name.class).value(), type);
        }
        return named.get(name);
    }

    /** Calls method NAME of TARGET (a StaticRef for a static method) with ARGS. */
    public static Object call(Object target, String name, List<Object> args) {
        boolean statics = target instanceof StaticRef;
        Class<?> type = statics ? ((StaticRef) target).type() : target.getClass();
        Method best = null;
        Object[] bestArgs = null;
        int bestCost = Integer.MAX_VALUE;
        // Overloads are picked here on each call from the arguments' runtime classes, where
        // ZenCode resolves them from static types when the script is compiled.
        for (Method m : METHODS.get(type)) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) != statics) continue;
            Object[] converted = arguments(m, args);
            if (converted == null) continue;
            int cost = 0;
            for (int i = 0; i < args.size() && i < m.getParameterCount(); i++) cost += cost(args.get(i), m.getParameterTypes()[i]);
            if (cost < bestCost || cost == bestCost && moreSpecific(m, best)) {
                best = m;
                bestArgs = converted;
                bestCost = cost;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no method " + type.getSimpleName() + "." + name + " takes (" + describe(args) + ")");
        }
        return invoke(best, statics ? null : target, bestArgs);
    }

    /** The @ZenCodeType.Getter property NAME of TARGET. */
    public static Object get(Object target, String name) {
        for (Method m : METHODS.get(target.getClass())) {
            ZenCodeType.Getter getter = m.getAnnotation(ZenCodeType.Getter.class);
            if (getter != null && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && name.equals(getter.value().isEmpty() ? m.getName() : getter.value())) {
                return invoke(m, target);
            }
        }
        throw new IllegalArgumentException("no property " + name + " of " + target.getClass().getSimpleName());
    }

    /** Calls M; what the method throws is thrown on (an error or checked exception as an IllegalStateException). */
    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException thrown ? thrown : new IllegalStateException(e.getCause().toString(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** VALUE as a TYPE (an `as` cast, a lambda's result); throws when it cannot be one. */
    public static Object convert(Object value, Class<?> type) {
        // A fractional number given to `as int`, or a whole one out of range for the target,
        // throws here, where ZenCode's explicit numeric casts convert it.
        Object result = to(value, type);
        if (result == NO) throw new IllegalArgumentException("cannot use " + describe(Arrays.asList(value)) + " as " + type.getSimpleName());
        return result;
    }

    private static Object[] arguments(Method m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        int fixed = m.isVarArgs() ? types.length - 1 : types.length;
        Object[] out = new Object[types.length];
        if (args.size() == types.length) {
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) fits = (out[i] = to(args.get(i), types[i])) != NO;
            if (fits) return out;
        }
        if (!m.isVarArgs() || args.size() < fixed) return null;
        for (int i = 0; i < fixed; i++) if ((out[i] = to(args.get(i), types[i])) == NO) return null;
        Object rest = to(args.subList(fixed, args.size()), types[fixed]);
        if (rest == NO) return null;
        out[fixed] = rest;
        return out;
    }

    private static Object to(Object value, Class<?> type) {
        Class<?> boxed = box(type);
        if (value == null) return type.isPrimitive() ? NO : null;
        if (boxed.isInstance(value)) return value;
        if (value instanceof Number n && Number.class.isAssignableFrom(boxed)) {
            boolean whole = value instanceof Integer || value instanceof Long;
            if (boxed == Double.class) return n.doubleValue();
            if (boxed == Float.class) return n.floatValue();
            if (!whole) return NO;
            if (boxed == Long.class) return n.longValue();
            if (boxed == Integer.class && n.longValue() == n.intValue()) return n.intValue();
            if (boxed == Short.class && n.longValue() == n.shortValue()) return n.shortValue();
            if (boxed == Byte.class && n.longValue() == n.byteValue()) return n.byteValue();
            return NO;
        }
        if (value instanceof List<?> list && type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = to(list.get(i), type.getComponentType());
                if (item == NO) return NO;
                Array.set(array, i, item);
            }
            return array;
        }
        if ((value instanceof Map || value instanceof List) && (type == IData.class || Tag.class.isAssignableFrom(type))) {
            Tag tag = nbt(value);
            if (type == IData.class) return (IData) () -> tag;
            return tag != null && type.isInstance(tag) ? tag : NO;
        }
        if (value instanceof ScriptFunction function && type.isInterface()) {
            Method sam = abstractMethod(type);
            return sam == null ? NO : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return switch (m.getName()) {
                        case "equals" -> proxy == a[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "script function " + function;
                    };
                }
                if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, a);
                Object result = function.call(a == null ? new Object[0] : a);
                return m.getReturnType() == void.class ? null : convert(result, m.getReturnType());
            });
        }
        return NO;
    }

    /** A map literal as a compound, an array as a list, strings, numbers and booleans as their tags. */
    private static Tag nbt(Object value) {
        if (value instanceof Map<?, ?> map) {
            CompoundTag tag = new CompoundTag();
            map.forEach((k, v) -> tag.m_128365_(String.valueOf(k), nbt(v)));
            return tag;
        }
        if (value instanceof List<?> list) {
            ListTag tag = new ListTag();
            list.forEach(v -> tag.add(nbt(v)));
            return tag;
        }
        if (value instanceof Boolean b) return ByteTag.m_128266_((byte) (b ? 1 : 0));
        if (value instanceof Integer i) return IntTag.m_128679_(i);
        if (value instanceof Long l) return LongTag.m_128882_(l);
        // Any number other than an Integer or Long becomes a DoubleTag here, where CraftTweaker
        // keeps float, short and byte as their own data types.
        if (value instanceof Number n) return DoubleTag.m_128500_(n.doubleValue());
        if (value instanceof IData data) return data.getInternal();
        return StringTag.m_129297_(String.valueOf(value));
    }

    /** 0 when VALUE is exactly a TYPE, 1 when it is a subtype, 2 when it has to be converted. */
    private static int cost(Object value, Class<?> type) {
        if (value == null) return 1;
        return box(type) == value.getClass() ? 0 : box(type).isInstance(value) ? 1 : 2;
    }

    private static boolean moreSpecific(Method a, Method b) {
        if (b == null) return true;
        Class<?>[] x = a.getParameterTypes(), y = b.getParameterTypes();
        if (x.length != y.length) return false;
        for (int i = 0; i < x.length; i++) if (!y[i].isAssignableFrom(x[i])) return false;
        return true;
    }

    private static Method abstractMethod(Class<?> type) {
        Method found = null;
        for (Method m : type.getMethods()) {
            if (!Modifier.isAbstract(m.getModifiers())) continue;
            try {
                Object.class.getMethod(m.getName(), m.getParameterTypes());
                continue;
            } catch (NoSuchMethodException notObjects) {
                // an abstract method of the interface itself
            }
            if (found != null) return null;
            found = m;
        }
        return found;
    }

    /** The public methods of TYPE reachable through public classes and interfaces (so they can be invoked). */
    private static List<Method> publicMethods(Class<?> type) {
        Map<String, Method> found = new LinkedHashMap<>();
        Deque<Class<?>> queue = new ArrayDeque<>(List.of(type));
        while (!queue.isEmpty()) {
            Class<?> c = queue.poll();
            if (Modifier.isPublic(c.getModifiers())) {
                for (Method m : c.getMethods()) {
                    if (!m.isBridge() && Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                        found.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
                    }
                }
            }
            if (c.getSuperclass() != null) queue.add(c.getSuperclass());
            queue.addAll(List.of(c.getInterfaces()));
        }
        return new ArrayList<>(found.values());
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == float.class ? Float.class
                : type == double.class ? Double.class : type == boolean.class ? Boolean.class : type == short.class ? Short.class
                : type == byte.class ? Byte.class : type == char.class ? Character.class : Void.class;
    }

    private static String describe(List<Object> args) {
        List<String> names = new ArrayList<>();
        for (Object arg : args) {
            names.add(arg == null ? "null" : arg instanceof ScriptFunction ? "function" : arg instanceof List ? "array"
                    : arg instanceof Map ? "map" : arg.getClass().getSimpleName());
        }
        return String.join(", ", names);
    }
}
