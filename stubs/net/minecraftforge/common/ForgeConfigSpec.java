// Stand-in for Forge (net.minecraftforge.common.ForgeConfigSpec): a config schema with defaults and ranges, backed by night-config.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;

/**
 * Reads values straight from the handed config on every get, without the cached values Forge
 * keeps.
 */
public class ForgeConfigSpec {
    /** One defined value: its default, what counts as valid, its comment. */
    private record ValueSpec(Object defaultValue, Predicate<Object> validator, String comment) {}

    private final Map<List<String>, ValueSpec> values;
    private final Map<List<String>, String> sectionComments;
    /** The live config the values read from; null until loaded. */
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Map<List<String>, ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    public void setConfig(CommentedConfig config) {
        // Only stores the config; Forge's setConfig also corrects an invalid config and clears
        // cached values.
        this.childConfig = config;
    }

    /** Whether every defined value is present and valid. */
    public boolean isCorrect(CommentedConfig config) {
        // Keys the spec does not define do not count against the config here, unlike Forge.
        for (Map.Entry<List<String>, ValueSpec> e : values.entrySet()) {
            if (!e.getValue().validator().test(config.get(e.getKey()))) return false;
        }
        return true;
    }

    /** Puts the default in place of every missing or invalid value and writes the comments; returns how many were fixed. */
    public int correct(CommentedConfig config) {
        // Keys the spec does not define stay in the config, whereas Forge's correction removes
        // them.
        int fixed = 0;
        for (Map.Entry<List<String>, ValueSpec> e : values.entrySet()) {
            ValueSpec spec = e.getValue();
            if (!spec.validator().test(config.get(e.getKey()))) {
                config.set(e.getKey(), spec.defaultValue());
                fixed++;
            }
            if (spec.comment() != null) config.setComment(e.getKey(), spec.comment());
        }
        for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
            if (config.contains(e.getKey())) config.setComment(e.getKey(), e.getValue());
        }
        return fixed;
    }

    Object raw(List<String> path) {
        if (childConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded");
        Object value = childConfig.get(path);
        return value != null ? value : values.get(path).defaultValue();
    }

    void write(List<String> path, Object value) {
        if (childConfig == null) throw new IllegalStateException("Cannot set config value before config is loaded");
        childConfig.set(path, value);
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder worldRestart() {
            // Does nothing here; Forge marks the next value as needing a world restart.
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(), path, defaultValue, o -> o != null && type.isAssignableFrom(o.getClass()), null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, o -> o instanceof Boolean, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // Any whole number in range passes, including a Long or a Double such as 3.0, where
            // Forge's range also requires the declared boxed type.
            return add(new IntValue(), path, defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue(), "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(), path, defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue(), "Range: " + min + " ~ " + max);
        }

        private <V extends ConfigValue<?>> V add(V value, String path, Object defaultValue, Predicate<Object> validator, String rangeNote) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            String text = comment == null ? rangeNote : rangeNote == null ? comment : comment + "\n" + rangeNote;
            values.put(List.copyOf(full), new ValueSpec(defaultValue, validator, text));
            comment = null;
            value.path = List.copyOf(full);
            created.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Missing pop() for " + currentPath);
            ForgeConfigSpec spec = new ForgeConfigSpec(values, sectionComments);
            for (ConfigValue<?> value : created) value.spec = spec;
            return spec;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** A value of the spec; reads and writes the spec's live config. */
    public static class ConfigValue<T> {
        ForgeConfigSpec spec;
        List<String> path;

        ConfigValue() {}

        @SuppressWarnings("unchecked")
        public T get() {
            return (T) raw();
        }

        Object raw() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            return spec.raw(path);
        }

        public void set(T value) {
            spec.write(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        public Integer get() {
            return ((Number) raw()).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        @Override
        public Long get() {
            return ((Number) raw()).longValue();
        }
    }
}
