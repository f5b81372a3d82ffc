package app.util3

/**
 * Compares two lists for equality including:
 * - Size
 * - Elements, using their `equals()` method
 *
 * A `null` element in this list matches any element at the same index in [other].
 * Stops checking elements if it finds a mismatch.
 */
fun <T> List<T>?.listsEqual(other: List<T>?): Boolean {
    // if both are equal, they're definitely equal
    if (this == other) return true

    // if sizes don't match, they can't be equal
    if (this?.size != other?.size) return false

    // check if every element in this list has a matching element in other list
    return this?.withIndex()?.all { (index, element) ->
        element == null || element == other?.getOrNull(index)
    } ?: true
}

/**
 * Keeps the current values of [this] list and returns
 * it as an [ArrayList] (and a [List] at the end of the day)
 */
fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList<T>(this)
