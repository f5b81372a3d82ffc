/*
 * Builds the upgrade prompt from the remote-config JSON object, or returns null when none is
 * configured.
 */
package app.upgrade

import app.config.RemoteConfig

data class ForceUpgradeInfo(
    val title: String,
    val message: String,
    val confirm: String,
    val ignorable: Boolean
) {
    companion object {
        fun fromConfig(): ForceUpgradeInfo? = try {
            RemoteConfig.forceUpgradeJsonObject?.let { jsonObject ->
                ForceUpgradeInfo(
                    jsonObject.getString("title"),
                    jsonObject.getString("message"),
                    jsonObject.getString("confirm"),
                    jsonObject.getBoolean("ignorable")
                )
            }
        } catch (ex: Exception) {
            // Any exception while reading the four fields also gives null, so callers cannot tell
            // a malformed config from an absent one.
            null
        }
    }
}
