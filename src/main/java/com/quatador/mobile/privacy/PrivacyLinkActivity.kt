/*
 * Opens a privacy link chosen by an integer link type from the launching intent. onCreate reads
 * the login hint, guid, brand and authentication headers from extras and wraps the guid and
 * headers in AuthParams. It then builds a PrivacyClient with a callback and asks PrivacyManager
 * for the page that matches the link type. The callback runs on the UI thread. On success it opens
 * the returned URI in a Custom Tab and finishes; on error it shows a try-again dialog.
 */
package com.quatador.mobile.privacy

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import privacy.ErrorDialog
import privacy.PrivacyAccount
import privacy.PrivacyCallback
import privacy.PrivacyClient
import privacy.PrivacyManager
import privacy.PrivacyUrl
import privacy.getIntentMap
import res.ids.R

internal class PrivacyLinkActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private var linkType = 0

    /**
     * Skips the dialog when the activity is already finishing. Only the negative button dismisses
     * the dialog and closes the activity here.
     */
    fun showTryAgainError() {
        if (isFinishing) {
            return
        }
        val errorDialogTitle: String = resources.getString(R.string.privacy_plc_try_again_error)
        val dialog = ErrorDialog(this, errorDialogTitle) { dialogInterface, btnId ->
            if (!isFinishing) {
                if (btnId == DialogInterface.BUTTON_NEGATIVE) {
                    dialogInterface.dismiss()
                    finish()
                }
            }
        }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_link)

        progressBar = findViewById(R.id.progressBar)
        // A missing extra gives -1, which falls through to the default branch of the when below.
        linkType = intent.getIntExtra("com.quatador.mobile.privacy.linkType", -1)
        val loginHint: String? = intent.getStringExtra("com.quatador.mobile.privacy.loginHint")
        val guid: String? = intent.getStringExtra("com.quatador.mobile.privacy.guid")
        val brand: String? = intent.getStringExtra("com.quatador.mobile.privacy.brand")
        // Missing headers become an empty map, so AuthParams always holds a non-null map.
        val userAuthenticationData: HashMap<String, String> = intent.getIntentMap("com.quatador.mobile.privacy.authenticationHeader") ?: HashMap()

        val callback = object : PrivacyCallback {
            override fun onSuccess(response: PrivacyUrl) {
                // Both callbacks post to the UI thread because they change a view and show dialogs
                // or Custom Tabs.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    val intent: CustomTabsIntent = CustomTabsIntent.Builder().build()
                    if (!isFinishing) {
                        try {
                            // A null uri throws inside the try block, so the user sees the
                            // try-again dialog instead of a crash.
                            intent.launchUrl(this@PrivacyLinkActivity, response.uri!!)
                            finish()
                        } catch (ex: Exception) {
                            showTryAgainError()
                        }
                    }
                }
            }

            override fun onError(exception: Exception) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    showTryAgainError()
                }
            }
        }

        val userAuthenticationDetails: PrivacyAccount? = AuthParams(guid, userAuthenticationData)
        val builder: PrivacyClient.Builder = PrivacyClient.newBuilder(applicationContext)
                .setLoginHint(loginHint)
                .setPrivacyAccount(userAuthenticationDetails)
                .setCallback(callback)
        if (brand != null) {
            builder.setBrand(brand)
        }
        val privacyClient: PrivacyClient = builder.build()

        // Queue the link matching the requested link type
        when (linkType) {
            // Type 1 and every unlisted type, including -1, load the consent page.
            1 -> PrivacyManager.loadPceConsentPage(privacyClient)
            2 -> PrivacyManager.openStoredLinkAsync(privacyClient, "cookies")
            3 -> PrivacyManager.openStoredLinkAsync(privacyClient, "closed_captions")
            4 -> PrivacyManager.openStoredLinkAsync(privacyClient, "960")
            7 -> PrivacyManager.loadDashboard(privacyClient)
            // Types 8 and 12 share the same do-not-sell request.
            8, 12 -> PrivacyManager.prepareDoNotSellLinkAsync(privacyClient)
            9 -> PrivacyManager.openStoredLinkAsync(privacyClient, "gdpr")
            10 -> PrivacyManager.openStoredLinkAsync(privacyClient, "app")
            11 -> PrivacyManager.openStoredLinkAsync(privacyClient, "web")
            13 -> PrivacyManager.openStoredLinkAsync(privacyClient, "tracking")
            else -> PrivacyManager.loadPceConsentPage(privacyClient)
        }
    }

    /**
     * Supplies the intent's guid and headers to the privacy client as a PrivacyAccount.
     */
    class AuthParams(private val extraGuid: String?, private val authHeaders: HashMap<String, String>) : PrivacyAccount {
        override fun getGuid(): String? {
            // Both null and empty guids are reported as null, so callers see one absent value.
            return if (TextUtils.isEmpty(extraGuid)) {
                null
            } else extraGuid
        }

        override fun getAuthenticationHeaders(): Map<String, String> {
            return authHeaders
        }
    }

    companion object
}
