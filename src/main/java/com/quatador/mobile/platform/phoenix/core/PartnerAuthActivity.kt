/*
 * Runs a partner sign-in from one activity. On first creation it checks for a current account, a
 * stored DCR client ID and a key pair, then starts PartnerAuthWebActivity with the built
 * authorization URL and waits for its result. The returned redirect URI is read for an error or an
 * encrypted partner_code, which is decrypted and parsed for an auth code and state. Each failed
 * check and each outcome of the web step ends in finishWithResult, which sets the result code and
 * closes with a fade. The launched flag, saved across recreation, keeps the web step from starting
 * twice.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import net.openid.appauth.Preconditions as Checks

/**
 * Partner Client Authentication(PCA) Flow:
 * Step 1: Launch Phoenix PartnerAuthActivity.
 * Step 2: Construct auth request uri based on user-specified partner params and perform authentication using the request uri in a web view.
 * Step 3: Decrypt auth response from server and get the auth code and state.
 * Step 4: Return auth code and state to partner.
 */
open class PartnerAuthActivity: BaseActivity() {

    /**
     * The numeric codes 3001 to 3005 and 9001 are passed to setResult as the activity's result
     * code, so the caller receives them. CANCELLED_CODE is only logged, because the cancel path
     * forwards RESULT_CANCELED itself.
     */
    companion object {
        // Intent/Bundle parameter keys
        private const val KEY_PHOENIX_AUTH_CODE = "com.quatador.mobile.phoenix.accounts.key_auth_code"
        private const val KEY_PHOENIX_AUTH_STATE = "com.quatador.mobile.phoenix.accounts.key_state"
        private const val KEY_PHOENIX_INTENT_ACTION = "phoenix_partner_auth"
        private const val SAVED_STATE_LAUNCHED = "com.quatador.mobile.platform.phoenix.core.PartnerAuth.Launched"

        private const val PREF_DCR_CLIENT_ID = "dcr_client_id"

        private const val REQUEST_CODE_PCA = 10001

        private const val EVENT_PCA_INIT = "phnx_pca_init"
        private const val EVENT_PCA_SUCCESS = "phnx_pca_success"
        private const val EVENT_PCA_ERROR = "phnx_pca_error"
        private const val INIT_ERROR = "phnx_pca_init_error"
        private const val CANCELLED_CODE = 0
        private const val NO_CURRENT_ACCOUNT_CODE = 3001
        private const val INVALID_GRANT_CODE = 3002
        private const val INVALID_RESPONSE_CODE = 3003
        private const val INVALID_DCR_KEY = 3005
        private const val NO_DCR_CLIENT_ID = 3004
        private const val UNKNOWN_ERROR_CODE = 9001
    }

    /**
     * Becomes true once the web activity has been started. onCreate restores it from the saved
     * bundle, so a recreated activity waits for the pending result instead of launching again.
     */
    private var launched = false

    /**
     * Called from onCreate() when the flow has not been launched yet.
     */
    open fun startPartnerAuth() {
        // a current account name is required to launch the web flow.
        if (getCurrentAccountName(this).isNullOrEmpty()) {
            Telemetry.getInstance().logError(INIT_ERROR, NO_CURRENT_ACCOUNT_CODE, "No Current Account")
            finishWithResult(NO_CURRENT_ACCOUNT_CODE, null)
            return
        }
        // The checks run in this order, so when several fail the caller sees only the first code.
        // For example, with no account and no key it gets 3001, not 3005.
        if(hasNoDcrClientId()){
            Telemetry.getInstance().logError(INIT_ERROR, NO_DCR_CLIENT_ID, "No DCR client ID")
            finishWithResult(NO_DCR_CLIENT_ID, null)
            return
        }
        if(!hasValidDcrKey()) {
            Telemetry.getInstance().logError(INIT_ERROR, INVALID_DCR_KEY, "Invalid DCR decryption key for PCA")
            finishWithResult(INVALID_DCR_KEY, null)
            return
        }
        Telemetry.getInstance().logEvent(EVENT_PCA_INIT, null)
        val intent = Intent(this, PartnerAuthWebActivity::class.java).apply {
            putExtra("userName", getCurrentAccountName(this@PartnerAuthActivity))
            putExtra("extra_url", getAuthorizationUrl())
            action = KEY_PHOENIX_INTENT_ACTION
        }
        // Set before starting, so that if this activity is recreated while the web step is open,
        // onSaveInstanceState stores true and onCreate does not start a second flow.
        setLaunched(true)
        startActivityForResult(intent, REQUEST_CODE_PCA)
    }

    /**
     * Returns the url for requesting partner authentication.
     */
    open fun getAuthorizationUrl(): String {
        // Every value comes from the launching intent. Client ID, redirect URL and nonce are
        // dereferenced with !!, so each must be present or a NullPointerException is thrown.
        // Scopes are optional.
        val scopes = intent.getStringArrayExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerScopes")
        val clientId = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerClientId")
        val nonce = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerNonce")
        val appState = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerState")
        val redirectUrl = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalPartnerRedirectUrl")
        // The partner scope is added only for a non-empty array, so joinScopes never sees an empty
        // array here.
        val utils = AuthHelper(this, HashMap<String, String>().apply {
            put("partner_client_id", clientId!!)
            put("partner_redirect_uri", redirectUrl!!)
            if (!scopes.isNullOrEmpty()){
                put("partner_scope", joinScopes(scopes))
            }
        })
        val builder = utils.authRequestBuilder
        builder.setState(appState)
        builder.setPrompt(null)
        val uri = builder.build().toUri()
        // Rewrites the built request in four calls, innermost first: response_type is set to
        // partner_code, nonce is set to the partner's nonce, then code_challenge and
        // code_challenge_method are removed.
        return removeQueryParameter(
            removeQueryParameter(
                replaceQueryParameter(
                    replaceQueryParameter(uri, "response_type", "partner_code"), "nonce", nonce!!),
                "code_challenge"),
            "code_challenge_method").toString()
    }

    open fun getCurrentAccountName(context: Context): String? = AccountUtils.getCurrentUsername(context)

    /**
     * True when the string stored under dcr_client_id is null or empty, according to
     * TextUtils.isEmpty.
     */
    open fun hasNoDcrClientId(): Boolean = TextUtils.isEmpty(AuthUtils.AppLockPrefs.getPhoenixString(this, PREF_DCR_CLIENT_ID))

    open fun hasValidDcrKey(): Boolean = KeyStoreUtils.isBouncyCastleDcrKeyPairAvailable(this)

    /**
     * Joins scopes with single spaces. A LinkedHashSet drops duplicates and keeps first-seen
     * order, so ["openid", "email", "openid"] gives "openid email". A null or empty entry fails
     * Checks.checkArgument, which throws IllegalArgumentException.
     */
    open fun joinScopes(strings: Array<String?>): String {
        val scopesSet: MutableSet<String?> = LinkedHashSet()
        for (scope in strings) {
            Checks.checkArgument(!TextUtils.isEmpty(scope), "individual scopes cannot be null or empty")
            scopesSet.add(scope)
        }
        return if (scopesSet.isEmpty()) "" else TextUtils.join(" ", scopesSet)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.partner_auth_activity)
        // The flag is restored before the check below, so after recreation startPartnerAuth is not
        // run a second time.
        savedInstanceState?.let {
            setLaunched(it.getBoolean(SAVED_STATE_LAUNCHED))
        }

        if (!isLaunched()) {
            startPartnerAuth()
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The branch is chosen by resultCode alone. Cancel forwards RESULT_CANCELED with no data,
        // OK hands the intent to handleAuthResult, and any other code becomes 9001.
        when (resultCode) {
            RESULT_CANCELED -> {
                Telemetry.getInstance().logError(EVENT_PCA_ERROR, CANCELLED_CODE, "Result cancelled")
                finishWithResult(resultCode, null)
            }
            RESULT_OK -> {
                handleAuthResult(data)
            }
            else -> {
                Telemetry.getInstance().logError(EVENT_PCA_ERROR, UNKNOWN_ERROR_CODE, "Unknown error")
                finishWithResult(UNKNOWN_ERROR_CODE, null)
            }
        }
    }
    open fun handleAuthResult(data: Intent?) {
        // Reads the redirect URI from data.data. A null intent or a null URI falls through to the
        // run block at the end and finishes with 3003.
        data?.data?.let { url ->
            with(url) {
                when {
                    // error is checked before partner_code, so a URI that carries both is treated
                    // as an error. access_denied maps to 3002, and any other error value maps to
                    // 9001.
                    queryParameterNames.contains("error") -> {
                        when (val error = getQueryParameter("error")) {
                            "access_denied" -> {
                                Telemetry.getInstance().logError(EVENT_PCA_ERROR, INVALID_GRANT_CODE, "Access denied")
                                finishWithResult(INVALID_GRANT_CODE, data)
                            }
                            else -> {
                                Telemetry.getInstance().logError(EVENT_PCA_ERROR, UNKNOWN_ERROR_CODE, "Received error $error")
                                finishWithResult(UNKNOWN_ERROR_CODE, data)
                            }
                        }
                    }
                    queryParameterNames.contains("partner_code") -> {
                        val encryptedCode = getQueryParameter("partner_code")
                        // The decrypted text is parsed by IdTokenParser. Success needs both an
                        // auth code and a state, which are returned under the two KEY_PHOENIX keys
                        // with RESULT_OK.
                        val authResult = KeyStoreUtils.decryptWithECIESEncryptionCofactorVariableIVX963SHA256AESGCM(this@PartnerAuthActivity, encryptedCode.toString())
                        if (authResult != null && !authResult.isBlank()) {
                            val response = IdTokenParser(authResult)
                            if (response.getAuthCode() != null && response.getState() != null) {
                                val responseIntent = Intent().apply {
                                    putExtra(KEY_PHOENIX_AUTH_CODE, response.getAuthCode())
                                    putExtra(KEY_PHOENIX_AUTH_STATE, response.getState())
                                }
                                Telemetry.getInstance().logEvent(EVENT_PCA_SUCCESS, null)
                                finishWithResult(RESULT_OK, responseIntent)
                                // Returns early, so the logging below runs only when decryption
                                // gives null or blank text, or when either field is missing.
                                return
                            }
                        }
                        Telemetry.getInstance().logError(EVENT_PCA_ERROR, INVALID_RESPONSE_CODE, "Unable to read response")
                        finishWithResult(INVALID_RESPONSE_CODE, data)
                    }
                    else -> {
                        Telemetry.getInstance().logError(EVENT_PCA_ERROR, INVALID_RESPONSE_CODE, "Unable to read response")
                        finishWithResult(INVALID_RESPONSE_CODE, data)
                    }
                }
            }
        } ?: run {
            Telemetry.getInstance().logError(EVENT_PCA_ERROR, INVALID_RESPONSE_CODE, "Empty returned result")
            finishWithResult(INVALID_RESPONSE_CODE, data)
        }
    }

    open fun finishWithResult(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    override fun finish() {
        super.finish()
        // The fade is applied here, so every close path, finishWithResult included, uses it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(outState) {
            putBoolean(SAVED_STATE_LAUNCHED, isLaunched())
        }
    }

    open fun setLaunched(wasLaunched: Boolean) {
        launched = wasLaunched
    }

    open fun isLaunched(): Boolean {
        return launched
    }
}
