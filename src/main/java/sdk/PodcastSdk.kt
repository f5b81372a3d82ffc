package sdk

import app.pageconfig.PctConfig
import app.pageconfig.PctSdk

/**
 * The podcast feature's configuration, as PctSdk holds it.
 */
object PodcastSdk {
    val config: PctConfig get() = PctSdk.config

    fun configuration(): PctConfig = PctSdk.config
}
