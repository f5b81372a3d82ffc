package analytics

/**
 * Values are keyed by ParamKey name only, so two keys with the same name but different types share
 * one slot. has() is true even for a stored null.
 */
open class EventParams {
    /**
     * Parameter values keyed by parameter name
     */
    private val values = HashMap<String, Any?>()

    /**
     * Generic fetching of parameter values
     *
     * @param key the parameter key
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: ParamKey<T>): T {
        // Unchecked cast: a missing key gives null whatever T is, and a wrongly typed value fails
        // only where the caller uses it.
        return values[key.name] as T
    }

    /**
     * Generic configuration of parameter values, returns the previous value
     *
     * @param key the parameter key
     * @param value the new value
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> put(key: ParamKey<T>, value: T?): T? = values.put(key.name, value) as T?

    /**
     * Generic test of presence of parameter
     *
     * @param key the parameter key
     */
    fun <T> has(key: ParamKey<T>) = values.containsKey(key.name)

    /**
     * Class [ParamKey] representing the name of parameters
     * name - Represents the name.
     */
    class ParamKey<T> private constructor(@JvmField val name: String) {
        companion object ParamKeyFactory {
            /**
             * Method for creating a ParamKey
             *
             * @param value the parameter name
             */
            fun <T> of(value: String): ParamKey<T> {
                // Keys carry no identity beyond their name; separately created keys with equal
                // names address the same value.
                return ParamKey(value)
            }
        }
    }

}
