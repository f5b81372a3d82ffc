/*
 * Forwards custom keys to the Logger2 given to initialize, and keys set before initialize have no
 * effect.
 */
package crash

import logging.Logger2

object ErrorReporter {
    @Volatile
    private var logger: Logger2? = null

    fun initialize(logger: Logger2) {
        this.logger = logger
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String) {
        logger?.setSessionProperty(key, value)
    }

}
