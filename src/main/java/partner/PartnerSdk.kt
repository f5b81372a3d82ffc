package partner

import android.content.Context

/**
 * Partner (preload) attribution of the install. The partner is read from the app's partner
 * preferences, where the install referrer is kept; without a partner entry the install is not a
 * partner one.
 */
class PartnerSdk private constructor(private val name: String?, private val activated: Boolean, private val referrer: String?) {

    fun isPartnerInstall(): Boolean = name != null

    fun isPartnerActivated(): Boolean = activated

    fun getPartnerName(): String? = name

    fun getReferrer(): String? = referrer

    companion object {
        private const val PREFS = "com.yahoo.mobile.client.android.snoopy.partner"

        @JvmStatic
        fun getPartner(context: Context, verbose: Boolean): PartnerSdk {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return PartnerSdk(prefs.getString("PARTNER_NAME", null), prefs.getBoolean("PARTNER_ACTIVATED", false), prefs.getString("INSTALL_REFERRER", null))
        }
    }
}
