/*
 * Collects typed key/value pairs into an Options.
 */
package app.prefs;

public interface OptionsBuilder {
    <T> OptionsBuilder put(OptionKey<T> optionKey, T t);

    /**
     * Creates a new string key from the name on each call.
     */
    default OptionsBuilder putString(String key, String value) {
        return put(OptionKey.stringKey(key), value);
    }

    Options build();

    OptionsBuilder putAll(Options options);
}
