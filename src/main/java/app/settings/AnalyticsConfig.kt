/*
 * Holds the analytics environment, flavor and log level as one value; toString prints all three
 * fields.
 */
package app.settings

import analytics.Environment2
import analytics.Flavor
import analytics.LogLevel

data class AnalyticsConfig(
    val environment: Environment2,
    val flavor: Flavor,
    val logLevel: LogLevel
) {
    override fun toString(): String {
        return "OathAnalyticConfig(environment=$environment, flavor=$flavor, logLevel=$logLevel)"
    }
}
