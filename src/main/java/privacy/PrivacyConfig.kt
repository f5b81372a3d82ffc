/*
 * Copies two link texts and an agent-auth flag from a JSON config into PrivacyStore, and reads the
 * flag back for callers such as the session code.
 */
package privacy

import android.content.Context
import org.json.JSONObject

object PrivacyConfig {
    /**
     * Does nothing when context is null. A missing text key is stored as the empty string that
     * optString returns, and a missing or non-boolean flag is stored as false.
     */
    private fun storeConfig(context: Context?, config: JSONObject) {
        if (context == null) {
            return
        }
        PrivacyStore.setString(
            context,
            "do_not_sell_link_text",
            config.optString("do_not_sell_link_text")
        )
        PrivacyStore.setString(
            context,
            "privacy_dashboard_link_text",
            config.optString("privacy_dashboard_link_text")
        )
        PrivacyStore.setBoolean(
            context,
            "enable_agent_auth",
            config.optBoolean("enable_agent_auth", false)
        )
    }

    @JvmStatic
    fun isAgentAuthEnabled(context: Context): Boolean {
        return PrivacyStore.getBoolean(context, "enable_agent_auth", false)
    }

    fun applyConfig(context: Context?, config: JSONObject) {
        storeConfig(context, config)
    }

}
