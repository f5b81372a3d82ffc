/*
 * Receives a log message with config and level; thread defaults off, stack on.
 */
package telemetry2

import Te.g_2
import wd.ConfigResult

public interface LogSink {
    public fun addLog(
        config: ConfigResult,
        level: g_2,
        message: String,
        thread: Boolean = false,
        stack: Boolean = true,
    )
}
