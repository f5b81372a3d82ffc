/*
 * Severity levels for logged exceptions, from FATAL down to DEBUG.
 */
package logging

enum class LogSeverity {
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
