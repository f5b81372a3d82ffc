/*
 * Builds Options by appending keys and values, in pairs, to one flat list.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.List;

class OptionsBuilderImpl implements OptionsBuilder {
    private final List<Object> entries = new ArrayList<>();

    private void putUnchecked(OptionKey<?> option, Object value) {
        put((OptionKey<Object>) option, value);
    }

    @Override
    public <T> OptionsBuilder put(OptionKey<T> option, T value) {
        // A pair with a null key, a null value or an empty key name is dropped silently; a
        // repeated key adds a second pair.
        if (option != null && !option.getKey().isEmpty() && value != null) {
            this.entries.add(option);
            this.entries.add(value);
        }
        return this;
    }

    @Override
    public Options build() {
        // A single pair skips createSorted. toArray copies the list, so later puts do not change
        // an Options that was already built.
        if (entries.size() == 2 && entries.get(0) != null) {
            return new ImmutableOptions(entries.toArray());
        }
        return ImmutableOptions.createSorted(entries.toArray());
    }

    @Override
    public OptionsBuilder putAll(Options options) {
        if (options == null) {
            return this;
        }
        // putUnchecked casts each key so that copied entries go through the same checks in put.
        options.forEach(this::putUnchecked);
        return this;
    }
}
