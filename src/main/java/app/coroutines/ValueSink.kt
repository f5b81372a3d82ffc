/*
 * A value source that also accepts values through offer.
 */
package app.coroutines

interface ValueSink<T> : ValueSource<T> {
    fun offer(value: T): Boolean
}
