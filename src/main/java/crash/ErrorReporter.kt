package crash

import logging.Logger2

object ErrorReporter {
    @Volatile
    private var logger: Logger2? = null

    fun initialize(logger: Logger2) {
        this.logger = logger
    }

}
