/*
 * Transparent activity that runs one web step for either an MFA challenge or an account upgrade
 * and returns a result code to its caller. onCreate takes the username and flow type from the
 * saved state or the launching intent. It then starts MultiFactorAuthWebActivity once, with a URL
 * built by copying the client credentials from the auth request and pointing "done" at the
 * exchange URL. onActivityResult and handleResult turn the web result into RESULT_OK,
 * RESULT_CANCELED or one of the codes 5000, 5001, 7900 and 9001, and then finish. The flow type
 * decides the telemetry names, the intent action, and whether the account is refreshed on success.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

/**
 * This activity launches the MultiFactorAuthWebActivity with proper parameters and waits for its result,
 * either to login to a MFA-requested account, or to upgrade an account.
 */
internal open class MultiFactorAuthActivity : BaseActivity() {

    /**
     * Set to true just before the web activity starts, and saved in onSaveInstanceState, so a
     * recreated activity waits for the result instead of starting a second web activity.
     */
    open var isLaunched = false
    open var userName: String? = null
    /**
     * Only equality with the Challenge string matters; any other value, null included, takes the
     * account-upgrade path.
     */
    open var type: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phoenix_account_updrade_transparent_layout)
        // After recreation the values come from the saved bundle, and the init telemetry event is
        // not logged again.
        if (savedInstanceState != null) {
            isLaunched = savedInstanceState.getBoolean(sMfaActivityLaunched)
            userName = savedInstanceState.getString(sMfaUsernameKey)
            type = savedInstanceState.getString(sMfaFlowType)
        } else {
            userName = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalUsername")
            type = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalType")
            val eventName = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) "phnx_multi_factor_authentication_init" else "phnx_account_upgrade_init"
            Telemetry.getInstance().logEvent(eventName, null)
        }

        // Launch web activity if not already launched
        if (!isLaunched) launchWebActivity()
    }

    /**
     * Every finishWithResult call ends here, so each exit fades out.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(sMfaActivityLaunched, isLaunched)
        outState.putString(sMfaUsernameKey, userName)
        outState.putString(sMfaFlowType, type)
    }

    /**
     * requestCode is not checked, so any result delivered to this activity is handled as the web
     * activity's.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val event = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) "phnx_multi_factor_authentication_failure" else "phnx_account_upgrade_failure"

        when (resultCode) {
            Activity.RESULT_OK -> handleResult(data)
            Activity.RESULT_CANCELED -> {
                Telemetry.getInstance().logError(event, resultCode, "Result cancelled")
                finishWithResult(resultCode, null)
            }
            else -> {
                Telemetry.getInstance().logError(event, 9001, "Unknown error")
                finishWithResult(9001, null)
            }
        }
    }

    open fun launchWebActivity() {
        // Without a stored client ID the activity finishes with 5000, isLaunched stays false and
        // no URL is built.
        if (isDcrClientIdMissing) {
            val event = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) "phnx_multi_factor_authentication_failure" else "phnx_account_upgrade_failure"
            Telemetry.getInstance().logError(event, 5000, "No DCR client ID")
            finishWithResult(5000, null)
        } else {
            val intent = Intent(this, MultiFactorAuthWebActivity::class.java)
            intent.putExtra("userName", userName)
            intent.putExtra("com.quatador.mobile.platform.phoenix.core_internalType", type)
            intent.putExtra("extra_url", buildMfaWebUrl())
            isLaunched = true

            if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) {
                intent.action = "phoenix_mfa_challenge"
            } else {
                intent.action = "phoenix_account_upgrade"
            }

            startActivityForResult(intent, REQUEST_CODE_ACCOUNT_UPGRADE_ACTIVITY)
        }
    }

    open fun buildMfaWebUrl(): String {
        val mfaUrl = Uri.parse(intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalMfaUrl"))
        val authUri = buildAuthUri()
        // All three parameters must be present in the auth request URI, because the !! below throw
        // on a missing one.
        val clientId = authUri.getQueryParameter("client_id")
        val assertion = authUri.getQueryParameter("client_assertion")
        val assertionType = authUri.getQueryParameter("client_assertion_type")

        val exchangeUrl = getExchangeUrl()
        // Appends a "done" path segment; for example, an exchange URL ending in /exchange becomes
        // one ending in /exchange/done.
        val idpRedirectUrl = Uri.parse(exchangeUrl).buildUpon().appendPath("done").toString()

        // Each call takes the previous result, so the four replacements build up on the MFA URL in
        // order.
        var result = replaceQueryParameter(mfaUrl, "client_id", clientId!!)
        result = replaceQueryParameter(result, "client_assertion", assertion!!)
        result = replaceQueryParameter(result, "client_assertion_type", assertionType!!)
        result = replaceQueryParameter(result, "done", idpRedirectUrl)

        return result.toString()
    }

    open val isDcrClientIdMissing: Boolean
        get() {
            // True when the stored ID is null or empty.
            var dcrClientIdMissing = false
            if (TextUtils.isEmpty(AuthUtils.AppLockPrefs.getPhoenixString(this, "dcr_client_id"))) dcrClientIdMissing = true
            return dcrClientIdMissing
        }

    open fun buildAuthUri(): Uri {
        // Only the query parameters of the built request URI are used, by buildMfaWebUrl.
        val authHelper = AuthHelper(this, HashMap())
        val uriBuilder = authHelper.authRequestBuilder
        return uriBuilder.build().toUri()
    }

    open fun getExchangeUrl(): String {
        return BaseWebViewActivity.getIdpUrl(this)
    }

    open fun handleResult(intent: Intent?) {
        val event = if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) "phnx_multi_factor_authentication_failure" else "phnx_account_upgrade_failure"
        // A missing intent or a missing result key is treated as unknown error 9001.
        if (intent != null && intent.hasExtra("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey")) {
            // The default value is never used, since hasExtra was checked just above.
            val result = intent.getIntExtra("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey", -2983)
            if ("com.quatador.mobile.platform.phoenix.core_Challenge" == type) {
                // Zero from the server means success; for a challenge, the account is then
                // refreshed before reporting OK.
                if (result == 0) {
                    val authManager = AuthManager.getInstance(this)
                    val account = authManager.getAccountByUsername(userName!!)
                    if (account != null) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("resultFromServer", result)
                        // Both callbacks finish through runOnUiThread; the success and error paths
                        // both return resultIntent with resultFromServer 0, and the error path
                        // uses code 5001.
                        account.refresh(this, object : SuccessCallback {
                            override fun onSuccess() {
                                Telemetry.getInstance().logEvent("phnx_multi_factor_authentication_success", null)
                                runOnUiThread { finishWithResult(Activity.RESULT_OK, resultIntent) }
                            }

                            override fun onError(i: Int) {
                                Telemetry.getInstance().logError("phnx_multi_factor_authentication_failure", 5001, "Failed to refresh user creds")
                                runOnUiThread { finishWithResult(5001, resultIntent) }
                            }
                        })
                    } else {
                        Telemetry.getInstance().logError("phnx_multi_factor_authentication_failure", 9001, "Unknown error")
                        finishWithResult(9001, null)
                    }
                } else {
                    Telemetry.getInstance().logError("phnx_multi_factor_authentication_failure", result, "Check status code for returned result from server")
                    finishWithServerError(result)
                }
            } else if (result == 0) {
                val resultIntent = Intent()
                resultIntent.putExtra("resultFromServer", result)
                Telemetry.getInstance().logEvent("phnx_account_upgrade_success", null)
                finishWithResult(Activity.RESULT_OK, resultIntent)
            } else {
                Telemetry.getInstance().logError("phnx_account_upgrade_failure", result, "Check status code for returned result from server")
                finishWithServerError(result)
            }
        } else {
            Telemetry.getInstance().logError(event, 9001, "Unknown error")
            finishWithResult(9001, null)
        }
    }

    /**
     * The server's code travels in resultFromServer under result code 7900, so callers can tell
     * server failures from local ones; for example, a server code of 3 gives resultCode 7900 with
     * extra 3.
     */
    open fun finishWithServerError(errorCode: Int) {
        val intent = Intent()
        intent.putExtra("resultFromServer", errorCode)
        finishWithResult(7900, intent)
    }

    open fun finishWithResult(resultCode: Int, resultIntent: Intent?) {
        // The result has to be set before finish() so that it reaches the caller.
        setResult(resultCode, resultIntent)
        finish()
    }

    companion object {
        /**
         * Passed to startActivityForResult; onActivityResult does not compare against it.
         */
        private const val REQUEST_CODE_ACCOUNT_UPGRADE_ACTIVITY = 10002
        private const val sMfaActivityLaunched = "com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Launched"
        private const val sMfaUsernameKey = "com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.UserName"
        private const val sMfaFlowType = "com.quatador.mobile.platform.phoenix.core.MultiFactorAuthActivity.Type"
    }
}
