/*
 * Creates a buffered value channel, optionally configured, typed as a sink.
 */
package app.coroutines

fun <T> channel(config: ChannelConfig? = null): ValueSink<T> = ValueChannel(config)
