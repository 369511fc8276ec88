package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for Forge's ForgeConfigSpec. Definitions, validation and correction are night-config's
 * ConfigSpec; this adds the comments, the table paths and the typed values that read the accepted
 * config, each cached until afterReload().
 */
public class ForgeConfigSpec {
    private final ConfigSpec spec;
    private final Map<List<String>, String> comments;
    private final List<ConfigValue<?>> values;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(ConfigSpec spec, Map<List<String>, String> comments, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.comments = comments;
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public boolean isCorrect(CommentedConfig config) {
        return spec.isCorrect(config);
    }

    /** Adds missing values, replaces invalid ones with defaults, drops unknown ones, sets comments. */
    public int correct(CommentedConfig config) {
        return correct(config, (action, path, incorrectValue, correctedValue) -> { });
    }

    public int correct(CommentedConfig config, ConfigSpec.CorrectionListener listener) {
        int corrections = spec.correct(config, listener);
        comments.forEach(config::setComment);
        return corrections;
    }

    public void acceptConfig(CommentedConfig config) {
        // This only stores the config. Forge's acceptConfig also corrects an invalid config and
        // clears cached values, so here callers must correct first and call afterReload
        // themselves.
        this.childConfig = config;
    }

    public void afterReload() {
        values.forEach(value -> value.cached = null);
    }

    /** Stand-in for ForgeConfigSpec.Builder: push/pop open and close tables; comment applies to the next define or push. */
    public static class Builder {
        static {
            // Tables and values are written to the file in the order they are defined.
            Config.setInsertionOrderPreserved(true);
        }

        private final ConfigSpec spec = new ConfigSpec();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();

        public Builder comment(String... lines) {
            Collections.addAll(pendingComment, lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            takeComment(List.copyOf(currentPath));
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> path = pathOf(name);
            spec.define(path, defaultValue);
            return add(new BooleanValue(path));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> path = pathOf(name);
            // The saved comment gets no range line here, whereas Forge appends a "Range:" line for
            // defineInRange values.
            spec.defineInRange(path, defaultValue, min, max);
            return add(new IntValue(path));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            List<String> path = pathOf(name);
            spec.defineInRange(path, defaultValue, min, max);
            return add(new DoubleValue(path));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                              Predicate<Object> elementValidator) {
            List<String> path = pathOf(name);
            spec.defineList(path, defaultValue, elementValidator);
            return add(new ConfigValue<>(path));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(spec, comments, values);
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            takeComment(path);
            return List.copyOf(path);
        }

        private void takeComment(List<String> path) {
            if (!pendingComment.isEmpty()) {
                comments.put(path, " " + String.join("\n ", pendingComment));
                pendingComment.clear();
            }
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** Stand-in for ForgeConfigSpec.ConfigValue: reads one path of the accepted config. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private ForgeConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path) {
            this.path = path;
        }

        @Override
        public T get() {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            if (cached == null) {
                // A path missing from the accepted config gives null here, or a
                // NullPointerException in IntValue and DoubleValue. Forge falls back to the
                // defined default instead.
                cached = convert(spec.childConfig.get(path));
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path) {
            super(path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path) {
            super(path);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path) {
            super(path);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
