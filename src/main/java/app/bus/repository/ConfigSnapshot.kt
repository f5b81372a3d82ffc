/*
 * Reads the dashboard promotion JSON objects and the banner-ads flag from remote configuration
 * once, when constructed.
 */
package app.bus.repository

import app.config.RemoteConfig
import org.json.JSONObject

/**
 * Snapshot of remote configuration values.
 */
class ConfigSnapshot(configManagerHelper: RemoteConfig = RemoteConfig) {
    val jsonConfigs: List<JSONObject> = RemoteConfig.dashboardPromotionJsonObject
    val featureEnabled: Boolean = configManagerHelper.isDashboardBannerAdsEnabled
}
