/*
 * Kinds of option value; OptionKey's factories use STRING, BOOLEAN, LONG and STRING_ARRAY.
 */
package app.prefs;

public enum ValueType {
    STRING, BOOLEAN, LONG, DOUBLE,
    STRING_ARRAY, BOOLEAN_ARRAY, LONG_ARRAY, DOUBLE_ARRAY
}
