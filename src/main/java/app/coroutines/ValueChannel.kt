/*
 * Exposes a buffered channel for values of type T on top of ChannelBase, applying the given
 * configuration when it is built.
 */
package app.coroutines

internal class ValueChannel<T> internal constructor(
    config: ChannelConfig?,
) : ChannelBase(true),
    ValueSink<T> {
    init {
        setConfig(config)
    }

    override fun offer(value: T): Boolean = tryOffer(value)

    override val isBuffered: Boolean
        get() = true

    /**
     * The unchecked casts hold only while every value stored comes through offer as a T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun poll(): T? = takeValue() as T?

    @Suppress("UNCHECKED_CAST")
    override suspend fun receive(): T = receiveSuspend() as T
}
