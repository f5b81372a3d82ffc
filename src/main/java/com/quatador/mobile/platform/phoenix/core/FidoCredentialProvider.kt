/*
 * Connects WebView FIDO2 requests to the Google Play Services FIDO2 client and returns the results
 * as JSON WebResourceResponse objects through polling. A handle method decodes the base64 options
 * and parses them into creation or request options. A launch method then gets a pending intent
 * from the lazily created client and starts it. The result arrives later in onActivityResult,
 * which turns it into a JSON response stored in pendingResponse. Callers poll with
 * claimStaleResponse followed by getFidoResponse. getFidoResponse returns a 202 "pending" answer
 * until a result is stored, then marks it stale so the next claim starts a fresh request. The
 * instance monitor guards the shared state, including from task callbacks.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.ConditionVariable
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebResourceResponse
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class FidoCredentialProvider {
    /**
     * True once the stored response has been handed out, and also at construction so that the
     * first claimStaleResponse call succeeds; only getFidoResponse and claimStaleResponse read or
     * change it.
     */
    private var responseStale = true

    /**
     * Result of the current request: null while waiting, otherwise the success or failure JSON
     * returned on the next poll; onActivityResult, the handle methods, checkPlatformAuthenticator
     * and the launch callbacks write it.
     */
    private var pendingResponse: WebResourceResponse? = null

    /**
     * Created once by ensureClient on the UI thread; any use must come after an ensureClient call,
     * or lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var _fido2ApiClient: com.google.android.gms.fido.fido2.Fido2ApiClient

    /**
     * Body is {"status":"failed"}; unlike pendingStatusResponse, no status code or reason phrase
     * is set.
     */
    private fun failedResponse(): WebResourceResponse {
        val errorJson = JSONObject()
        errorJson.put("status", "failed")
        val buffer = ByteArrayInputStream(errorJson.toString().toByteArray())
        return WebResourceResponse("application/json", "UTF-8", buffer)
    }

    /**
     * Body {"status":"pending"} with HTTP 202, which getFidoResponse returns while no result is
     * stored.
     */
    private fun pendingStatusResponse(): WebResourceResponse {
        val errorJson = JSONObject()
        errorJson.put("status", "pending")
        val buffer = ByteArrayInputStream(errorJson.toString().toByteArray())
        val res = WebResourceResponse("application/json", "UTF-8", buffer)
        res.setStatusCodeAndReasonPhrase(202, "For long polling")
        return res
    }

    /**
     * Base64.DEFAULT wraps long output and ends it with a newline, so the encoded strings placed
     * in the JSON carry those line breaks.
     */
    private fun base64Encode(data: ByteArray): String {
        val encodedBytes = Base64.encode(data, Base64.DEFAULT)
        return String(encodedBytes)
    }

    /**
     * Parses the registration options JSON by hand.
     * Below is an example of what we need to parse
     * {
     *     "rp" : {
     *         "name": "{rp name}",
     *         "id": "{rp id}",
     *         "icon": "{url}"
     *     },
     *     "user" : {
     *         "displayName": "{display name}"
     *     },
     *     "pubKeyCredParams" : [
     *         {
     *             "type": "public-key",
     *             "alg": -7
     *         }
     *     ],
     *     "excludeCredentials" : [
     *     {
     *         "type": "public-key",
     *         "id": "base64-encoded-id-of-existing-creds"
     *     }
     *     ],
     *     "challenge": "{base64-encoded challenge}",
     *     "timeout": 30000
     * }
     */
    @Throws(JSONException::class)
    private fun parseRegistrationOptions(optionsJson: String): PublicKeyCredentialCreationOptions {
        // Any missing required key (challenge, rp.id, rp.name, user.displayName) throws
        // JSONException, which handleRegisterRequest turns into a failed response.
        val json = JSONObject(optionsJson)
        val builder = PublicKeyCredentialCreationOptions.Builder()

        // challenge
        val challenge = json.getString("challenge")
        // Invalid base64 throws IllegalArgumentException, which handleRegisterRequest also
        // catches.
        builder.setChallenge(Base64.decode(challenge, Base64.DEFAULT))

        // rp
        val rpJson = json.getJSONObject("rp")
        val rpId = rpJson.getString("id")
        val rpName = rpJson.getString("name")
        // The icon is optional; when it is absent, null goes to the rp entity and an empty string
        // goes to the user entity below.
        val rpIcon = if (rpJson.has("icon")) rpJson.getString("icon") else null
        builder.setRp(PublicKeyCredentialRpEntity(rpId, rpName, rpIcon))

        // user
        @Suppress("LocalVariableName")
        val userJson = json.getJSONObject("user")
        // Kotlin's toByteArray encodes the display name as UTF-8 for the user id bytes.
        val userDisplayName = userJson.getString("displayName")
        // Passing userDisplayName as userId. We are not using user.id from FIDO API.
        builder.setUser(
            PublicKeyCredentialUserEntity(
                userDisplayName.toByteArray(),
                userDisplayName,
                rpIcon ?: "",
                userDisplayName,
            ),
        )

        // pubKeyCredParams
        @Suppress("LocalVariableName")
        val credParamsList = ArrayList<PublicKeyCredentialParameters>()
        // An absent key leaves the parameter list empty instead of failing; each entry present
        // must have both "type" and an integer "alg".
        if (json.has("pubKeyCredParams")) {
            @Suppress("LocalVariableName")
            val jsonArray = json.getJSONArray("pubKeyCredParams")
            for (i in 0 until jsonArray.length()) {
                @Suppress("LocalVariableName")
                val paramJson = jsonArray.getJSONObject(i)
                @Suppress("LocalVariableName")
                val type = paramJson.getString("type")
                @Suppress("LocalVariableName")
                val alg = paramJson.getInt("alg")
                credParamsList.add(PublicKeyCredentialParameters(type, alg))
            }
        }
        builder.setParameters(credParamsList)

        // excludeCredentials
        val excludeCredentialList = emptyCredentialList()
        // Optional like pubKeyCredParams; each id is base64-decoded from its UTF-8 bytes and given
        // null transports, and bad base64 throws IllegalArgumentException.
        if (json.has("excludeCredentials")) {
            @Suppress("LocalVariableName")
            val jsonArray = json.getJSONArray("excludeCredentials")
            for (i in 0 until jsonArray.length()) {
                @Suppress("LocalVariableName")
                val credentialJson = jsonArray.getJSONObject(i)
                @Suppress("LocalVariableName")
                val type = credentialJson.getString("type")
                val id = credentialJson.getString("id")
                excludeCredentialList.add(
                    PublicKeyCredentialDescriptor(
                        type,
                        Base64.decode(id.toByteArray(), Base64.DEFAULT),
                        null,
                    ),
                )
            }
        }
        builder.setExcludeList(excludeCredentialList)

        // timeout
        val timeout = if (json.has("timeout")) json.getLong("timeout").toDouble() else null
        // The number is passed unchanged, so "timeout": 30000 becomes 30000.0; a missing key
        // passes null.
        builder.setTimeoutSeconds(timeout)

        // AuthenticatorSelection Criteria
        val criteria =
            AuthenticatorSelectionCriteria.Builder()
                .setAttachment(Attachment.PLATFORM)
                .build()
        // The selection criteria are always built with Attachment.PLATFORM, whatever the options JSON
        // holds.
        builder.setAuthenticatorSelection(criteria)

        return builder.build()
    }

    /**
     * The request options are read from the "publicKey" object of the given JSON:
     * {
     *     "publicKey": {
     *          "allowCredentials": [],
     *          "challenge": "{base64-encoded challenge}",
     *          "rpId": "{rp id}",
     *          "timeout": 300000
     *     }
     * }
     */
    @Throws(JSONException::class)
    private fun parseAuthenticationOptions(optionsJson: String): PublicKeyCredentialRequestOptions {
        // Unlike registration, the options sit under "publicKey" and "allowCredentials" is
        // required: getJSONArray throws JSONException when it is missing, while an empty array
        // gives an empty allow list.
        @Suppress("LocalVariableName")
        val json = JSONObject(optionsJson)
        val publicKeyJson = json.getJSONObject("publicKey")
        val builder =
            PublicKeyCredentialRequestOptions
                .Builder()
        val rpId = publicKeyJson.getString("rpId")
        val challenge = publicKeyJson.getString("challenge")
        val allowCredentials: JSONArray = publicKeyJson.getJSONArray("allowCredentials")
        val allowCredentialList = ArrayList<PublicKeyCredentialDescriptor>()
        for (i in 0 until allowCredentials.length()) {
            val credential = allowCredentials.getJSONObject(i)
            // Each credential needs both "id" and "type"; transports are left null.
            val credentialId = Base64.decode(credential.getString("id"), Base64.DEFAULT)
            allowCredentialList.add(
                PublicKeyCredentialDescriptor(
                    credential.getString("type"),
                    credentialId,
                    null,
                ),
            )
        }
        builder.setRpId(rpId)
            .setChallenge(Base64.decode(challenge, Base64.DEFAULT))
            .setAllowList(allowCredentialList)

        // optDouble gives NaN when "timeout" is absent or not numeric, for example "timeout":
        // "soon" yields NaN and no timeout is set, while 300000 passes through unchanged.
        @Suppress("LocalVariableName")
        val timeoutSeconds = publicKeyJson.optDouble("timeout")

        // Only set timeout if the API gave one.
        if (!java.lang.Double.isNaN(timeoutSeconds)) {
            builder.setTimeoutSeconds(timeoutSeconds)
        }

        return builder.build()
    }

    /**
     * Open so subclasses can supply the starting exclude list; it must be mutable because
     * parseRegistrationOptions adds to it.
     */
    open fun emptyCredentialList(): MutableList<PublicKeyCredentialDescriptor> = ArrayList()

    /**
     * Produces
     * {"status":"success","data":{"id","rawId","response":{"clientDataJSON","authenticatorData","signature"}}};
     * id and rawId both hold the base64 key handle.
     */
    open fun buildAuthResponse(result: AuthenticatorAssertionResponse): WebResourceResponse {
        val clientDataBase64 = base64Encode(result.clientDataJSON)
        val authenticatorDataBase64 = base64Encode(result.authenticatorData)
        val rawIdBase64 = base64Encode(result.keyHandle)
        val signatureBase64 = base64Encode(result.signature)
        val data = JSONObject()
        data.put("id", rawIdBase64)
        data.put("rawId", rawIdBase64)
        val response = JSONObject()
        response.put("clientDataJSON", clientDataBase64)
        response.put("authenticatorData", authenticatorDataBase64)
        response.put("signature", signatureBase64)
        data.put("response", response)
        val successData = JSONObject()
        successData.put("status", "success")
        successData.put("data", data)
        val buffer = ByteArrayInputStream(successData.toString().toByteArray())
        return WebResourceResponse("application/json", "UTF-8", buffer)
    }

    /**
     * Produces {"status":"success","capabilities":{"pa":{"status":<availability>}}}, where the
     * inner status is a JSON boolean.
     */
    open fun buildAvailabilityResponse(availability: Boolean): WebResourceResponse {
        val status = JSONObject()
        status.put("status", availability)
        val capabilities = JSONObject()
        capabilities.put("pa", status)
        val data = JSONObject()
        data.put("status", "success")
        data.put("capabilities", capabilities)
        val buffer = ByteArrayInputStream(data.toString().toByteArray())
        return WebResourceResponse("application/json", "UTF-8", buffer)
    }

    /**
     * Same envelope as buildAuthResponse, with "attestationObject" in place of authenticatorData
     * and signature.
     */
    open fun buildRegisterResponse(result: AuthenticatorAttestationResponse): WebResourceResponse {
        val clientDataBase64 = base64Encode(result.clientDataJSON)
        val attestationBase64 = base64Encode(result.attestationObject)
        val rawIdBase64 = base64Encode(result.keyHandle)
        val data = JSONObject()
        data.put("id", rawIdBase64)
        data.put("rawId", rawIdBase64)
        val response = JSONObject()
        response.put("clientDataJSON", clientDataBase64)
        response.put("attestationObject", attestationBase64)
        data.put("response", response)
        val successData = JSONObject()
        successData.put("status", "success")
        successData.put("data", data)
        val buffer = ByteArrayInputStream(successData.toString().toByteArray())
        return WebResourceResponse("application/json", "UTF-8", buffer)
    }

    /**
     * Null data, an error extra, missing response bytes, or neither extra each store a failed
     * response. A response extra whose request code is neither 3437 nor 3438 leaves
     * pendingResponse unchanged. The method is synchronized against the poll methods.
     */
    @Synchronized
    open fun onActivityResult(data: Intent?, requestCode: Int) {
        if (data == null) {
            Telemetry.getInstance().logMessage(
                "phnx_fido_get_response_error",
                "Response from Fido is null or empty",
            )
            pendingResponse = failedResponse()
            return
        }

        // A response has come in, checking for error first
        if (data.hasExtra("FIDO2_ERROR_EXTRA")) {
            // extract the error from the intent
            var errorMsg = "Received error response from Google Play Services FIDO2 API"
            val errorBytes: ByteArray? = data.getByteArrayExtra("FIDO2_ERROR_EXTRA")
            if (errorBytes != null) {
                val errorResponse: AuthenticatorErrorResponse =
                    AuthenticatorErrorResponse.deserializeFromBytes(errorBytes)
                // When the error response carries no message, the generic text above is the one
                // logged.
                errorMsg = errorResponse.errorMessage ?: errorMsg
            }
            pendingResponse = failedResponse()
            // log to telemetry
            Telemetry.getInstance().logMessage(
                "phnx_fido_get_response_error",
                errorMsg,
            )
        } else if (data.hasExtra("FIDO2_RESPONSE_EXTRA")) {
            // A valid response has been received.
            val responseBytes: ByteArray? = data.getByteArrayExtra("FIDO2_RESPONSE_EXTRA")
            if (responseBytes != null) {
                // 3437 is the authentication request code, 3438 the registration one
                if (3437 == requestCode) {
                    Telemetry.getInstance().logEvent(
                        "phnx_fido_auth_extract_response_from_fido_success",
                        null,
                    )
                    // The JSON built here becomes the answer to the next getFidoResponse call.
                    val signResponse: AuthenticatorAssertionResponse = AuthenticatorAssertionResponse.deserializeFromBytes(responseBytes)
                    pendingResponse = buildAuthResponse(signResponse)
                } else if (3438 == requestCode) {
                    Telemetry.getInstance().logEvent(
                        "phnx_fido_register_extract_response_from_fido_success",
                        null,
                    )
                    val regResponse: AuthenticatorAttestationResponse = AuthenticatorAttestationResponse.deserializeFromBytes(responseBytes)
                    pendingResponse = buildRegisterResponse(regResponse)
                }
            } else {
                pendingResponse = failedResponse()
                Telemetry.getInstance().logMessage(
                    "phnx_fido_get_response_error",
                    "Response from Fido is null or empty",
                )
            }
        } else {
            pendingResponse = failedResponse()
            Telemetry.getInstance().logMessage(
                "phnx_fido_get_response_error",
                "Bad response from Fido Client",
            )
        }
    }

    /**
     * Returns a stored result only once: handing it out sets responseStale. A later call with no
     * claimStaleResponse in between clears pendingResponse, logs a warning and answers 202
     * pending.
     */
    @Synchronized
    open fun getFidoResponse(): WebResourceResponse {
        if (responseStale) {
            pendingResponse = null
            PhoenixUtils.Logger2.warn("FidoCredentialProvider", "getFidoResponse() is called in a wrong order")
        }

        // Copied into a local so the nullable property can be smart-cast for the check and the
        // return.
        val response = pendingResponse
        if (response == null) {
            return pendingStatusResponse()
        } else {
            responseStale = true
            return response
        }
    }

    // If the last response has already been handed out, clears it and returns true,
    // which tells the caller that a new FIDO request may be started.
    @Synchronized
    open fun claimStaleResponse(): Boolean {
        // Example: at construction responseStale is true, so poll 1 claims, starts the flow and
        // gets 202. After onActivityResult stores a result, poll 2 cannot claim and receives that
        // result, which sets responseStale. Poll 3 then claims and starts a new request.
        if (responseStale) {
            responseStale = false
            pendingResponse = null
            return true
        }
        return false
    }

    /**
     * Calls ensureClient first so the client exists; the sign intent task completes
     * asynchronously, and a successful launch stores nothing, since the result comes back through
     * onActivityResult.
     */
    open fun launchAuthentication(
        activity: AppCompatActivity,
        options: PublicKeyCredentialRequestOptions,
    ) {
        ensureClient(activity)
        _fido2ApiClient.getSignIntent(options)
            .addOnSuccessListener(
                { result ->
                    if (result.hasPendingIntent()) {
                        // need to launch the intent.
                        try {
                            // 3437 is the code onActivityResult checks to read an authentication
                            // result. Launch errors are logged and stored as a failed response
                            // for the next poll.
                            result.launchPendingIntent(activity, 3437)
                        } catch (e: IntentSender.SendIntentException) {
                            Telemetry.getInstance()
                                .logMessage(
                                    "phnx_fido_auth_launch_intent_error",
                                    e.message,
                                )
                            // Locks explicitly because the listener runs after the synchronized
                            // caller has returned, so it does not hold the monitor.
                            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                        } catch (e: ActivityNotFoundException) {
                            Telemetry.getInstance().logMessage(
                                "phnx_fido_auth_launch_intent_error",
                                e.message,
                            )
                            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                        }
                    } else { // this branch should never happen.
                        // Nothing is stored in this case, so pendingResponse stays as it was.
                        PhoenixUtils.Logger2.debug("FidoCredentialProvider", "Bad Response from GMS Task Callback, should never happen")
                    }
                },
            )
    }

    /**
     * Same flow as launchAuthentication, with the register intent and code 3438.
     */
    open fun launchRegistration(
        activity: AppCompatActivity,
        options: PublicKeyCredentialCreationOptions,
    ) {
        ensureClient(activity)
        _fido2ApiClient.getRegisterIntent(options)
            .addOnSuccessListener(
                { result ->
                    if (result.hasPendingIntent()) { // need to launch the intent.
                        try {
                            // 3438 is the code onActivityResult checks to read a registration
                            // result. A failed launch also stores a failed response.
                            result.launchPendingIntent(activity, 3438)
                        } catch (e: IntentSender.SendIntentException) {
                            Telemetry.getInstance().logMessage(
                                "phnx_fido_register_launch_intent_error",
                                e.message,
                            )
                            // Locks for the same reason as the launch callbacks in
                            // launchAuthentication.
                            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                        } catch (e: ActivityNotFoundException) {
                            Telemetry.getInstance().logMessage(
                                "phnx_fido_register_launch_intent_error",
                                e.message,
                            )
                            synchronized(this@FidoCredentialProvider) { pendingResponse = failedResponse() }
                        }
                    } else { // this branch should never happen.
                        PhoenixUtils.Logger2.debug("FidoCredentialProvider", "Bad Response from GMS Task Callback, should never happen")
                    }
                },
            )
    }

    /**
     * data is the base64 text of the request options JSON. Null or empty data fails at once, and a
     * JSON or base64 error logs telemetry and stores a failed response. Otherwise the launch is
     * requested and the result arrives later.
     */
    @Synchronized
    open fun handleAuthenticateRequest(
        activity: AppCompatActivity,
        data: String?,
    ) {
        if (TextUtils.isEmpty(data)) {
            pendingResponse = failedResponse()
            return
        }

        try {
            // data is non-null here because TextUtils.isEmpty returned false; the decoded bytes
            // are read with the default charset.
            val bytes = Base64.decode(data?.toByteArray(), Base64.DEFAULT)
            val requestOptions = String(bytes)
            val publicKeyCredentialRequestOptions =
                parseAuthenticationOptions(requestOptions)
            launchAuthentication(activity, publicKeyCredentialRequestOptions)
            // Logged once the launch is requested, before the task callback has actually started
            // the intent.
            Telemetry.getInstance()
                .logEvent("phnx_fido_auth_launch_intent_success", null)
        } catch (e: JSONException) {
            Telemetry.getInstance().logMessage(
                "phnx_fido_auth_get_request_options_json_exception",
                e.message,
            )
            pendingResponse = failedResponse()
        } catch (e: IllegalArgumentException) {
            Telemetry.getInstance().logMessage(
                "phnx_fido_auth_get_request_options_json_exception",
                e.message,
            )
            pendingResponse = failedResponse()
        }
    }

    /**
     * When the client API lacks the method, false is stored at once; otherwise the availability
     * result is stored when the task succeeds, and polls stay pending until then.
     */
    @Synchronized
    open fun checkPlatformAuthenticator(activity: AppCompatActivity) {
        if (!hasFidoMethod("isUserVerifyingPlatformAuthenticatorAvailable")) {
            pendingResponse = buildAvailabilityResponse(false)
            // Log telemetry of api being unavailable
            Telemetry.getInstance().logMessage(
                "phnx_fido_api_unavailable",
                "phnx_fido_api_unavailable_login",
            )
            return
        }
        ensureClient(activity)
        _fido2ApiClient.isUserVerifyingPlatformAuthenticatorAvailable().addOnSuccessListener(
            { result ->
                synchronized(this@FidoCredentialProvider) {
                    // Locks because the success listener runs outside the synchronized method.
                    pendingResponse =
                        buildAvailabilityResponse(
                            result,
                        )
                }
            },
        )
    }

    /**
     * Same flow as handleAuthenticateRequest, using parseRegistrationOptions and
     * launchRegistration.
     */
    @Synchronized
    open fun handleRegisterRequest(
        activity: AppCompatActivity,
        data: String?,
    ) {
        if (TextUtils.isEmpty(data)) {
            pendingResponse = failedResponse()
            return
        }

        try {
            val bytes = Base64.decode(data?.toByteArray(), Base64.DEFAULT)
            val registrationOptions = String(bytes)
            val creationOptions =
                parseRegistrationOptions(registrationOptions)
            launchRegistration(activity, creationOptions)
            Telemetry.getInstance()
                .logEvent("phnx_fido_register_launch_intent_success", null)
        } catch (e: JSONException) {
            Telemetry.getInstance().logMessage(
                "phnx_fido_register_get_request_options_json_exception",
                e.message,
            )
            pendingResponse = failedResponse()
        } catch (e: IllegalArgumentException) {
            Telemetry.getInstance().logMessage(
                "phnx_fido_register_get_request_options_json_exception",
                e.message,
            )
            pendingResponse = failedResponse()
        }
    }

    // Creates the FIDO2 client on the UI thread and waits for it.
    @Synchronized
    open fun ensureClient(activity: AppCompatActivity) {
        // The client is created at most once per provider; later calls return at once.
        if (this::_fido2ApiClient.isInitialized) {
            return
        }
        // A new ConditionVariable starts closed, so block() waits until the UI thread runs the
        // lambda and calls open().
        val sync = ConditionVariable()
        activity.runOnUiThread {
            _fido2ApiClient = com.google.android.gms.fido.Fido.getFido2ApiClient(activity)
            sync.open()
        }
        // runOnUiThread runs the lambda at once when already on the UI thread, so the condition is
        // open before this point; on another thread this waits while holding the monitor.
        sync.block()
    }

    companion object {
        // Checks by reflection that the FIDO2 client API offers the given method.
        @JvmStatic
        fun hasFidoMethod(methodName: String): Boolean {
            try {
                // Both lookups must succeed: getFido2ApiClient(Activity) on Fido and the named
                // no-argument method on Fido2ApiClient; either one missing throws
                // NoSuchMethodException and yields false.
                com.google.android.gms.fido.Fido::class.java.getMethod("getFido2ApiClient", Activity::class.java)
                com.google.android.gms.fido.fido2.Fido2ApiClient::class.java.getMethod(methodName)
                return true
            } catch (e: NoSuchMethodException) {
                PhoenixUtils.Logger2.debug(
                        "FidoCredentialProvider",
                        "FIDO2 api is lower than 18.1.0, cannot detect device Fido Eligibility",
                    )
            }
            return false
        }
    }
}
