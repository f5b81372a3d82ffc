package privacy

/**
 * Declared as a fun interface, so a Kotlin lambda converts to it directly.
 */
@Af.a_2
fun interface HandlerTask {
    fun run()
}
