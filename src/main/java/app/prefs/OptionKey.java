/*
 * Typed option keys. Each factory passes the name and the ValueType that matches its result type
 * to e_2.f; for example, booleanKey pairs BOOLEAN with OptionKey<Boolean>.
 */
package app.prefs;

import Se.e_2;

import java.util.List;

public interface OptionKey<T> {
    String getKey();

    static OptionKey<String> stringKey(String key) {
        return e_2.f(key, ValueType.STRING);
    }

    static OptionKey<Boolean> booleanKey(String key) {
        return e_2.f(key, ValueType.BOOLEAN);
    }

    static OptionKey<Long> longKey(String key) {
        return e_2.f(key, ValueType.LONG);
    }

    static OptionKey<List<String>> stringListKey(String key) {
        return e_2.f(key, ValueType.STRING_ARRAY);
    }
}
