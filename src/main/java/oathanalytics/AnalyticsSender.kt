package oathanalytics

import analytics.Analytics2
import analytics.Environment2
import analytics.Flavor
import analytics.LogLevel
import android.app.Application

/**
 * Starts the analytics of the app at launch, counted under the environment and flavour of the
 * build type ("release", "dogfood", anything else is development).
 */
object AnalyticsSender {
    private const val APP_ID = 1197806170L

    @JvmStatic
    fun init(application: Application, buildType: String) {
        val (environment, flavor) = when (buildType.lowercase()) {
            "release" -> Environment2.PRODUCTION to Flavor.PRODUCTION
            "dogfood" -> Environment2.DOGFOOD to Flavor.DOGFOOD
            else -> Environment2.DEVELOPMENT to Flavor.DEVELOPMENT
        }
        Analytics2.createBuilder(application, APP_ID)
            .setEnvironment(environment)
            .setFlavor(flavor)
            .setLogLevel(if (environment == Environment2.PRODUCTION) LogLevel.NONE else LogLevel.BASIC)
            .build()
    }
}
