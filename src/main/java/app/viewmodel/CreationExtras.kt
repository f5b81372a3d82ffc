package app.viewmodel

/**
 * Map-like class to hold extra information required for creating a ViewModel with
 * [androidx.lifecycle.ViewModelProvider.Factory.create] method.
 *
 * Extras have both a key ([Key]) and a value ([Any])
 */
abstract class CreationExtras {

    /**
     * Container for the extras
     */
    internal val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * Returns the value from for the given [key].
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Key for the [CreationExtras].
     *
     * @param T the type of the value
     */
    interface Key<T>

    /**
     * The empty [CreationExtras] without any values stored
     */
    object Empty : CreationExtras() {
        // Empty ignores its map and returns null for every key, so lookups on default extras
        // always fall back to the caller's own defaults.
        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }
}
