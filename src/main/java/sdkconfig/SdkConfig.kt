package sdkconfig

import android.app.Application
import config.ConfigProvider

/**
 * Config of the bundled SDKs; at start it registers itself with the remote config, so the config
 * request names it among the SDKs whose values the server sends.
 */
class SdkConfig private constructor() {

    fun init(application: Application) {
        ConfigProvider.getInstance(application).addOverride(SDK_NAME, SDK_VERSION)
    }

    companion object {
        private const val SDK_NAME = "sdkconfig"
        private const val SDK_VERSION = "1.85.0"
        private val instance = SdkConfig()

        @JvmStatic
        fun getInstance(): SdkConfig = instance
    }
}
