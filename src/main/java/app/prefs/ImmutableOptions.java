/*
 * Implements Options over the c_2 superclass, built from a flat array of alternating keys and
 * values.
 */
package app.prefs;

import Se.c_2;

import java.util.Comparator;

final class ImmutableOptions extends c_2<OptionKey<?>, Object> implements Options {
    /**
     * Compares keys by name. It is declared before EMPTY so that it already exists when EMPTY's
     * build calls createSorted.
     */
    private static final Comparator<OptionKey<?>> KEY_ORDER = Comparator.comparing(OptionKey::getKey);

    static final Options EMPTY = Options.builder().build();

    ImmutableOptions(Object[] entries) {
        super(entries);
    }

    private ImmutableOptions(Object[] entries, Comparator<OptionKey<?>> keyComparator) {
        super(entries, keyComparator);
    }

    static Options createSorted(Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            OptionKey<?> option = (OptionKey<?>) keyValues[i];
            // Edits the array in place: a key with an empty name becomes null, and its value
            // stays.
            if (option != null && option.getKey().isEmpty()) {
                keyValues[i] = null;
            }
        }
        return new ImmutableOptions(keyValues, KEY_ORDER);
    }

    @Override
    public <T> T get(OptionKey<T> option) {
        // Unchecked cast, where T comes from the key's declared type.
        return (T) super.d(option);
    }
}
