/*
 * Handles a scanned URL by sending it into one of three paths: QR sign-in, an authenticator TOTP
 * link, or an error dialog. For QR sign-in, a JSON sessionData parameter carries a hashed account
 * id. That value is compared with the SHA-256 hex of each local account guid, and a match opens a
 * confirmation web view. If no match is found, the user sees either a signed-out message or a
 * no-account message. Every failure path logs telemetry and shows a dialog that finishes the
 * activity. The open account and feature-flag methods let subclasses substitute their own data.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import org.json.JSONException
import org.json.JSONObject

open class QrSignInActivity : BaseActivity() {

    private val sessionsPath = "account/challenge/qr-code/sessions"
    private val qrBaseUrl = "https://login.auth.example/qr/"
    private val otpAuthPrefix = "otpauth://totp/"
    private val hashedGuidKey = "hashedGuid"
    private val sessionIdKey = "sessionId"
    private val sessionDataKey = "sessionData"
    private val sidKey = "sid"
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Opens a URL with a view intent.
     * Shows an error dialog if no browser is available.
     */
    private fun openInBrowser(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Telemetry.getInstance().logMessage("phnx_no_browser", null)
            DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.qrErrorTitle),
                getString(StringResourceIds.qrErrorMessage))
        }
    }

    /**
     * Returns a fresh list copied from the auth manager's accounts, so callers never modify the
     * manager's own collection.
     */
    protected open fun getAccountList(): MutableList<Account2> {
        return ArrayList(
            AuthManager.getInstance(this).allAccounts
        )
    }

    /**
     * Returns a copy of the signed-out accounts. handleQrUrl uses it only to tell a signed-out
     * account apart from an unknown one.
     */
    protected open fun getAllAccounts(): MutableList<Account2> {
        return ArrayList(
            (AuthManager.getInstance(this) as AuthManager).signedOutAccounts
        )
    }

    /**
     * Routes the scanned QR/OTP URL through the correct flow after checking that QR scanning is enabled.
     *
     * Supported inputs:
     * - **QR sign-in**: URLs starting with the QR base URL, with a `sessionData` query parameter
     *   that decodes to `{ sessionId, hashedGuid }`.
     * - **Authenticator TOTP**: `otpauth://totp/...`, opened with a view intent.
     */
    open fun handleQrUrl(url: String) {
        // The feature flag is checked before anything else, so a disabled app never reads the URL.
        if (!isQrScanningEnabled()) {
            Telemetry.getInstance().logMessage("phnx_qr_flow_failure", "phnx_qr_app_not_enabled")
            DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.qrNotEnabledTitle),
                getString(StringResourceIds.qrNotEnabledMessage))
            return
        }
        // The instruction-flow flag is cleared on every enabled scan, even if the URL later turns
        // out to be invalid.
        AuthUtils.AppLockPrefs.putPhoenixBoolean(this, "show_qr_instruction_flow", false)
        val accounts = getAccountList()

        // The QR prefix is matched case-insensitively, while the otpauth prefix below is matched
        // case-sensitively.
        if (url.startsWith(qrBaseUrl, ignoreCase = true)) {
            val sessionDataValue = Uri.parse(url).getQueryParameter(sessionDataKey)
            if (sessionDataValue.isNullOrBlank()) {
                Telemetry.getInstance().logMessage("phnx_qr_flow_failure", "phnx_qr_invalid_url")
                DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.qrErrorTitle),
                    getString(StringResourceIds.qrErrorMessage))
                return
            }
            // getQueryParameter already returns a decoded value, so it is used as is.
            val decodedJson = sessionDataValue
            try {
                val json = JSONObject(decodedJson)
                // optString returns an empty string when a key is missing. A missing sessionId is
                // still passed on if an account matches.
                val qrHashedGuid = json.optString(hashedGuidKey)
                val sessionId = json.optString(sessionIdKey)
                var resultAccount: AccountSession? = null
                // An empty hash skips matching, so resultAccount stays null and the code takes the
                // not-found branch.
                if (qrHashedGuid.isNotEmpty()) {
                    for (account2 in accounts) {
                        // A null guid is hashed as an empty string. The loop does not break, so if
                        // several accounts match, the last one wins.
                        val guid = account2.guid ?: ""
                        val currentHash = PhoenixUtils.HashUtils.sha256Hex(guid)
                        if (currentHash == qrHashedGuid) {
                            resultAccount = account2 as AccountSession
                        }
                    }
                }
                if (resultAccount != null)
                    launchConfirmation(sessionId, resultAccount)
                else {
                    // A blank userName means no signed-out account matched, which selects the
                    // no-account dialog instead of the signed-out one.
                    var userName = ""
                    for(allAccount in getAllAccounts()) {
                        val guid = allAccount.guid ?: ""
                        val currentHash = PhoenixUtils.HashUtils.sha256Hex(guid)
                        if(currentHash == qrHashedGuid) {
                            userName = allAccount.username.toString()
                        }
                    }
                    Telemetry.getInstance().logMessage("phnx_qr_flow_failure", "phnx_qr_no_account")
                    if(userName.isNotBlank()) {
                        DialogHelper.showTitledMessageAndFinish(
                            this,
                            getString(StringResourceIds.accountSignedOutTitle),
                            getString(StringResourceIds.accountSignedOutMessage)
                        )
                    } else {
                        DialogHelper.showTitledMessageAndFinish(
                            this,
                            getString(StringResourceIds.noAccountTitle),
                            getString(StringResourceIds.noAccountMessage)
                        )
                    }
                }
            } catch (e: JSONException) {
                Telemetry.getInstance().logMessage("phnx_qr_flow_failure", "phnx_qr_invalid_url")
                DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.qrErrorTitle),
                    getString(StringResourceIds.qrErrorMessage))
            }
        } else if (url.startsWith(otpAuthPrefix)) {
            // Authenticator TOTP URL, opened with a view intent
            openInBrowser(url)
        } else {
            Telemetry.getInstance().logMessage("phnx_qr_flow_failure", "phnx_qr_invalid_url")
            DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.qrErrorTitle),
                getString(StringResourceIds.qrErrorMessage))
        }
    }

    protected open fun isQrScanningEnabled(): Boolean{
        return RemoteConfig.getInstance(this).isFeatureEnabled(RemoteConfig.FeatureFlag.QR_SCANNING)
    }

    fun launchConfirmation(sessionId: String, matchedAccount: AccountSession) {
        val intent = Intent(this, QRWebviewActivity::class.java)
        // The URL points to the login host's QR sessions path. It carries a dismiss URL as done
        // and the scanned session id as sid.
        val apiUriBuilder = ApiUriBuilder(Uri.Builder())
            .buildThemedUri(this)
            .scheme("https")
            .authority(ServerConfig.buildLoginHost(this))
            .appendEncodedPath(sessionsPath)
            .appendQueryParameter("done", BaseWebViewActivity.getDismissUrl(this))
            .appendQueryParameter(sidKey, sessionId)

        val tcrumbJson = matchedAccount.tcrumb
        // tcrumb is added only when the account holds a non-empty value, so an empty one never
        // appears as a blank parameter.
        if (tcrumbJson.isNotEmpty()) {
            apiUriBuilder.appendQueryParameter("tcrumb", matchedAccount.tcrumb)
        }
        intent.putExtra(QRWebviewActivity.EXTRA_QR_URL, apiUriBuilder.build().toString())
        intent.putExtra("userName", matchedAccount.username)
        startActivity(intent)
        Telemetry.getInstance().logEvent("phnx_qr_confirmation_page_launched", null)
        // The activity finishes right after launching the confirmation screen, so back navigation
        // does not return to it.
        finish()
    }
}
