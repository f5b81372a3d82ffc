/*
 * Gives the event parameter type of app.telemetry2 a name in this package.
 */
package telemetry

typealias TelemetryParams = app.telemetry2.EventParams
