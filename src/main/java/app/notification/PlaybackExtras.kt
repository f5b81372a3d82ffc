package app.notification

/**
 * Extra that carries where playback of an episode starts, in milliseconds.
 */
object PlaybackExtras {
    @JvmStatic
    fun startPositionKey(): String = "key_start_position"

    @JvmStatic
    fun key(): String = startPositionKey()
}
