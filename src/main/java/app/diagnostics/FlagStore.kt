/*
 * Reads one stored string value and writes nullable boolean flags by key.
 */
package app.diagnostics

interface FlagStore {
    fun getStoredValue(): String?
    fun putFlag(key: String, value: Boolean?)
}
