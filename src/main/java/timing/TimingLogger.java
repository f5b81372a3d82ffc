/*
 * Logs a named duration at debug level as "name: N ms".
 */
package timing;

import app.logging.AppLogger;

public final class TimingLogger {
    private TimingLogger() {}

    public static void logDuration(String name, long millis) {
        AppLogger.debug("TIMING", name + ": " + millis + " ms");
    }
}
