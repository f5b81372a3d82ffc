/*
 * Fetches a referrer string once per install and caches it. retrieve does nothing when
 * SharedPreferences already holds a non-blank value; otherwise it creates a client, keeps it in
 * referrerClient and registers a callback. A response code of 0 leads to reading the response and
 * calling processReferrer, and any other code leads to logSetupFailure. processReferrer stores the
 * value, sends an intent and sets the analytics parameter referrer. Failures are reported as the
 * analytics_install_referrer_not_available event, and endConnection releases the client after each
 * result.
 */
package analytics

import M2.c_2
import M2.d_2
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

internal class InstallReferrerHelper {
    
    /**
     * Set by retrieve and read on the callback path; endConnection clears it.
     */
    private var referrerClient: M2.a_2? = null
    
    @SuppressLint("LongLogTag")
    private fun logSetupFailure(responseCode: Int) {
        Log.w(TAG, "Install referrer setup failed with response:$responseCode")
        endConnection()
    }
    
    private fun processReferrer(context: Context, response: d_2) {
        val referrer = response.a()
        // Blank values are neither stored nor reported, so a later retrieve will try again.
        if (referrer != null && !referrer.isBlank()) {
            // Storing first means hasStoredReferrer already returns true before the intent and
            // parameter are sent.
            storeReferrer(context, referrer)
            val intent = Intent()
            intent.action = ACTION_INSTALL_REFERRER_RECEIVED
            H1.a_2.b(context).d(intent)
            Analytics2.setParam("referrer", referrer)
        }
    }
    
    private fun hasStoredReferrer(context: Context): Boolean {
        val referrerStore = context.applicationContext
            .getSharedPreferences(MODULE_NAME, Context.MODE_PRIVATE)
        
        val oldReferrer = referrerStore.getString(STR_INSTALL_REFERRER, null)
        return !(oldReferrer == null || oldReferrer.isBlank())
    }
    
    private fun endConnection() {
        if (referrerClient != null && referrerClient!!.c()) {
            referrerClient?.a()
            referrerClient = null
        }
    }
    
    private fun storeReferrer(context: Context, referrer: String) {
        val editor: SharedPreferences.Editor = context.applicationContext
            .getSharedPreferences(MODULE_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(STR_INSTALL_REFERRER, referrer)
        // apply writes asynchronously, so the caller does not block on disk.
        editor.apply()
    }
    
    fun createClient(context: Context): M2.a_2 {
        return M2.a_2.d(context).a()
    }
    
    fun onInstallReferrerResult(context: Context, responseCode: Int) {
        if (responseCode == 0) {
            try {
                val client = referrerClient
                if (client != null) {
                    val response = client.b()
                    processReferrer(context, response)
                }
            } catch (e: Exception) {
                // The exception message goes into custom params, and userInteraction is switched
                // to false from the true that create() sets.
                val errorParams = HashMap<String, Any?>()
                errorParams["error_message"] = e.localizedMessage
                @Suppress("UNCHECKED_CAST")
                val eventBuilder = InteractionEventBuilder.create()
                    .withUserInteraction(false)
                    .withSdkName(SDK_NAME)
                    .withCustomParams(errorParams as Map<String, Any>)
                Analytics2.trackEvent(ANALYTICS_INSTALL_REFERRER_NOT_AVAILABLE, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, eventBuilder)
            } finally {
                // Runs after success and after a caught exception alike, so the client is released
                // in both cases.
                endConnection()
            }
        } else {
            logSetupFailure(responseCode)
        }
    }
    
    fun retrieve(context: Context?) {
        // A null context or an existing cached referrer ends the call with no client created.
        if (context != null && !hasStoredReferrer(context)) {
            referrerClient = createClient(context)
            if (referrerClient != null) {
                try {
                    referrerClient!!.e(object : c_2 {
                        override fun a(responseCode: Int) {
                            onInstallReferrerResult(context, responseCode)
                        }
                        
                        override fun b() {
                        }
                    })
                } catch (e: SecurityException) {
                    // Unlike the exception path in onInstallReferrerResult, this event keeps
                    // create()'s userInteraction true and carries no error message.
                    val errorParams = InteractionEventBuilder.create()
                        .withSdkName(SDK_NAME)
                    Analytics2.trackEvent(ANALYTICS_INSTALL_REFERRER_NOT_AVAILABLE, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, errorParams)
                }
            }
        }
    }
    
    companion object {
        
        private const val TAG = "InstallReferrerRetriever"
        private const val MODULE_NAME = "com.yahoo.mobile.client.android.snoopy.partner"
        private const val STR_INSTALL_REFERRER = "INSTALL_REFERRER"
        private const val ACTION_INSTALL_REFERRER_RECEIVED =
            "com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED"
        private const val SDK_NAME = "oathanalytics_android"
        private const val ANALYTICS_INSTALL_REFERRER_NOT_AVAILABLE = "analytics_install_referrer_not_available"
    }
}
