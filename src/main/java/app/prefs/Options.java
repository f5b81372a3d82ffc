/*
 * Read-only view of typed options, with factories for an empty instance, a builder and a single
 * entry.
 */
package app.prefs;

import java.util.Map;
import java.util.function.BiConsumer;

public interface Options {
    <T> T get(OptionKey<T> optionKey);

    // All entries as a map
    Map<OptionKey<?>, Object> q();

    void forEach(BiConsumer<? super OptionKey<?>, ? super Object> action);

    int size();

    boolean isEmpty();

    static Options empty() {
        return ImmutableOptions.EMPTY;
    }

    static OptionsBuilder builder() {
        return new OptionsBuilderImpl();
    }

    static <T> Options of(OptionKey<T> key, T value) {
        // A null key, a key with an empty name or a null value yields the shared empty instance,
        // the same rule the builder's put applies.
        if (key != null && !key.getKey().isEmpty() && value != null) {
            return new ImmutableOptions(new Object[]{key, value});
        }
        return empty();
    }
}
