package featureconfig

import android.app.Application
import config.ConfigProvider

/**
 * Feature flag module; at start it registers itself with the remote config, so the config request
 * names it among the SDKs whose features the server sends.
 */
class FeatureConfig private constructor() {

    fun init(application: Application) {
        ConfigProvider.getInstance(application).addOverride(SDK_NAME, SDK_VERSION)
    }

    companion object {
        private const val SDK_NAME = "featureconfig"
        private const val SDK_VERSION = "1.85.0"
        private val instance = FeatureConfig()

        @JvmStatic
        fun getInstance(): FeatureConfig = instance
    }
}
