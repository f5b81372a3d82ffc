package app.viewmodel

/**
 * Mutable [CreationExtras] that can be created with the [initialExtras]
 */
class MutableCreationExtras(initialExtras: CreationExtras = Empty) :
    CreationExtras() {

    init {
        // Entries are copied once at construction; later changes to initialExtras are not seen
        // here, and sets here never reach it.
        map.putAll(initialExtras.map)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Key<T>): T? {
        // The unchecked cast relies on set storing only values whose type matches their key's T.
        return map[key] as T?
    }

    /**
     * Add the given [key]-[element] association.
     *
     * @param key the key to add the element for
     * @param element the element to add for the key
     */
    operator fun <T> set(key: Key<T>, element: T) {
        map[key] = element
    }
}
