/*
 * Registers the app as an OAuth client with the login server and keeps that registration current.
 * initDcrRegistrationOrDcrKeyRotation is the entry point. It checks a failure cooldown, then uses
 * the stored client id, key pair and management access token to choose one of four paths: fetch a
 * token, rotate a key, add a key through DcrKeyManager, or run a full registration. A full
 * registration creates a key pair, optionally attests it, posts the public key and software
 * statement, and stores the returned client id and key pair. Every handled failure stamps
 * dcr_last_failed_time, which gates the next attempt.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.PublicKey

internal class ClientRegistration @JvmOverloads constructor(private val context: Context,
                                                            private val softwareStatementResourceId: Int = context.resources
                                                                .getIdentifier(SOFTWARE_STATEMENT_RESOURCE_NAME, SOFTWARE_STATEMENT_RESOURCE_TYPE, context.packageName)) {
    private val accountNetworkAPI: AccountHttpClient = AccountHttpClient.getInstance(context)
    /**
     * Returns true only when the server answers with a non-blank client_id. Failures in key
     * generation, posting or response parsing are logged, recorded as the last failure time and
     * returned as false. Exceptions from building the attestation or reading the software
     * statement propagate to the caller.
     */
    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun dynamicClientRegister(): Boolean {
        Telemetry.getInstance().logEvent("phnx_dcr_start", null)
        // Clears any leftover management access token, so none from an earlier registration
        // remains alongside the new client id.
        if (!DcrMatStore.getDcrMat(context).isBlank()) {
            Telemetry.getInstance().logMessage("phnx_dcr_warning", "phnx_dcr_warning_re_register_with_mat_not_blank")
            DcrMatStore.clearDcrMat(context)
        }
        if (KeyStoreUtils.isDcrKeyPairAvailable(context)) {
            Telemetry.getInstance().logMessage("phnx_dcr_warning", "phnx_dcr_warning_re_register_with_existing_public_key")
        }
        val callbackUri = ServerConfig(context).callbackUri
        val redirectUris: MutableList<Uri> = ArrayList()
        redirectUris.add(callbackUri)
        val keyPair: KeyPair
        // A key generation failure ends the attempt before any network call but still starts the
        // retry cooldown.
        keyPair = try {
            KeyStoreUtils.generateDCRKeyPair()
        } catch (ex: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_failure", ex.message)
            postProcessAfterDynamicClientRegisterFailed()
            return false
        }
        // The attestation signs its nonce with this same new key pair, tying it to the public key
        // sent in jwks. An empty string means the body carries no attestation.
        val attestationResponse = buildPlayIntegrityAttestation(context, keyPair)
        val url = createClientRegistrationRequestUri()
        val headers = createClientRegistrationRequestHeader()
        val body = createClientRegistrationRequestBody(redirectUris, keyPair.getPublic(), attestationResponse)
        try {
            val respJsonStr = accountNetworkAPI.postJson(context, url, headers, gson.toJson(body))
            return if (respJsonStr == null || respJsonStr.isBlank()) {
                Telemetry.getInstance().logMessage("phnx_dcr_failure", "phnx_dcr_failure_blank_dcr_id")
                postProcessAfterDynamicClientRegisterFailed()
                false
            } else {
                val clientRegistrationResponse = gson.fromJson(respJsonStr, ClientRegistrationResponse::class.java)
                val dcrId = clientRegistrationResponse.clientId
                if (dcrId == null || dcrId.isBlank()) {
                    Telemetry.getInstance().logMessage("phnx_dcr_failure", clientRegistrationResponse.error)
                    postProcessAfterDynamicClientRegisterFailed()
                    false
                } else {
                    // The client id and key pair are persisted only after the server accepted
                    // them, so the checks in initDcrRegistrationOrDcrKeyRotation see a registered
                    // client.
                    AuthUtils.AppLockPrefs.putPhoenixString(context, "dcr_client_id", dcrId)
                    KeyStoreUtils.saveDcrKeyPair(context, keyPair)
                    Telemetry.getInstance().logEvent("phnx_dcr_success", null)
                    true
                }
            }
        } catch (ex: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_failure", ex.message)
            postProcessAfterDynamicClientRegisterFailed()
        }
        return false
    }

    fun createClientRegistrationRequestUri(): String {
        val host = ServerConfig.buildLoginHost(context)
        return Uri.Builder()
            .scheme("https")
            .authority("$API_PREFIX.$host")
            .path(CLIENT_REGISTRATION_PATH)
            .appendQueryParameter("device_id", PhoenixUtils.DeviceInfo.getDeviceId(context))
            .appendQueryParameter("device_name", PhoenixUtils.DeviceInfo.getDeviceName(context))
            .appendQueryParameter("device_type", PhoenixUtils.DeviceInfo.getDeviceType())
            .build()
            .toString()
    }

    /**
     * Cookie headers are added after the JSON headers, so putAll replaces either of them if the
     * cookie map uses the same name.
     */
    fun createClientRegistrationRequestHeader(): MutableMap<String, String> {
        val header: MutableMap<String, String> = mutableMapOf("Accept" to "application/json", "Content-Type" to "application/json")
        header.putAll(PhoenixUtils.CookieUtils.getCookieHeaders(context, null))
        return header
    }

    /**
     * Builds {redirect_uris, software_statement, jwks:{keys:[jwk]}, attestation?, src, srcv,
     * appid, appsrcv}. The attestation string is parsed back into a JsonObject so it nests as an
     * object, not a quoted string.
     */
    @Throws(IOException::class)
    fun createClientRegistrationRequestBody(redirectUris: List<Uri>, publicKey: PublicKey, attestationJsonString: String): JsonObject {
        val reqBody = JsonObject()
        val redirectArray = JsonArray()
        for (uri in redirectUris) {
            redirectArray.add(uri.toString())
        }
        reqBody.add(JSON_KEY_REDIRECT_URIS, redirectArray)
        reqBody.addProperty(JSON_KEY_SOFTWARE_STATEMENT, softwareStatement["softwareStatement"].asString)
        val keyArray = JsonArray()
        keyArray.add(KeyStoreUtils.generateJwkFromPublicKey(publicKey))
        val jwkSet = JsonObject()
        jwkSet.add(JSON_KEY_KEYS, keyArray)
        reqBody.add(JSON_KEY_JWKS, jwkSet)
        if (!attestationJsonString.isBlank()) {
            reqBody.add(JSON_KEY_ATTESTATION, gson.fromJson(attestationJsonString, JsonObject::class.java))
        }
        reqBody.addProperty(JSON_KEY_SRC, "androidphnx")
        reqBody.addProperty(JSON_KEY_SRCV, "8.40.0")
        reqBody.addProperty(JSON_KEY_APP_ID, context.packageName)
        reqBody.addProperty(JSON_KEY_APP_SRCV, ApiUriBuilder.getAppVersion(context))
        return reqBody
    }

    /**
     * Re-reads and parses the raw resource on every access, with no caching; use closes the
     * reader. A resource id of 0 makes openRawResource throw.
     */
    val softwareStatement: JsonObject
        @Throws(IOException::class)
        get() {
            val inputStream = context.resources.openRawResource(softwareStatementResourceId)
            var softwareStatementJsonString: String?
            inputStream.bufferedReader().use { softwareStatementJsonString = it.readText() }
            return gson.fromJson(softwareStatementJsonString, JsonObject::class.java)
        }

    /**
     * Example: with a 60 s cooldown, a failure at 1,000,000 ms and now at 1,050,000 ms, the 50,000
     * difference is not above 60,000, so the result is false. With no stored failure the default 0
     * makes the check pass.
     */
    fun shouldCallDCRAPIs(): Boolean {
        val current = System.currentTimeMillis()
        val remoteConfigRetryColdDownSeconds = RemoteConfig.getInstance(context).retryColdDownSeconds
        val lastFailedTime = AuthUtils.AppLockPrefs.getPhoenixLong(context, "dcr_last_failed_time", 0L)
        return current - lastFailedTime > remoteConfigRetryColdDownSeconds * 1000L
    }

    fun postProcessAfterDynamicClientRegisterFailed() {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "dcr_last_failed_time", System.currentTimeMillis())
    }

    val isFeatureDCRKeyRotationEnabled: Boolean
        get() = RemoteConfig.getInstance(context).isFeatureEnabled(RemoteConfig.FeatureFlag.DCR_KEY_ROTATION_ENABLED)

    /**
     * Uses the same elapsed-time test against dcr_key_rotation_time; with no stored time the
     * default 0 makes rotation due.
     */
    fun shouldCallDCRKeyRotation(): Boolean {
        val current = System.currentTimeMillis()
        val remoteConfigKeyRotationIntervalSeconds = RemoteConfig.getInstance(context).keyRotationInterval
        val lastKeyRotationTime = AuthUtils.AppLockPrefs.getPhoenixLong(context, "dcr_key_rotation_time", 0L)
        return current - lastKeyRotationTime > remoteConfigKeyRotationIntervalSeconds * 1000
    }

    /**
     * With a client id, key and no token, it fetches a token. With all three, it rotates the key
     * only if the flag is on and the interval has passed. With an id and token but no key, it adds
     * a key. Any other combination, including a blank id, runs a full registration and returns its
     * result. The first three branches return true even when no call is made.
     */
    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun initDcrRegistrationOrDcrKeyRotation(): Boolean {
        if (!shouldCallDCRAPIs()) {
            return false
        }
        val dcrId = AuthUtils.AppLockPrefs.getPhoenixString(context, "dcr_client_id")
        val dcrKeyPairAvailable = KeyStoreUtils.isDcrKeyPairAvailable(context)
        val dcrManagementAccessToken = DcrMatStore.getDcrMat(context)
        if (!dcrId.isBlank() && dcrKeyPairAvailable && dcrManagementAccessToken.isBlank()) {
            DcrKeyManager(context).fetchManagementAccessToken(dcrId)
        } else if (!dcrId.isBlank() && dcrKeyPairAvailable && !dcrManagementAccessToken.isBlank()) {
            if (isFeatureDCRKeyRotationEnabled && shouldCallDCRKeyRotation()) {
                DcrKeyManager(context).replaceDcrKey(dcrId, dcrManagementAccessToken)
            }
        } else if (!dcrId.isBlank() && !dcrKeyPairAvailable && !dcrManagementAccessToken.isBlank()) {
            DcrKeyManager(context).addDcrKey(dcrId, dcrManagementAccessToken)
        } else {
            return dynamicClientRegister()
        }
        return true
    }

    companion object {
        const val CLIENT_REGISTRATION_PATH = "/oauth2/register"
        private const val JSON_KEY_REDIRECT_URIS = "redirect_uris"
        private const val JSON_KEY_SOFTWARE_STATEMENT = "software_statement"
        private const val JSON_KEY_JWKS = "jwks"
        private const val JSON_KEY_KEYS = "keys"
        private const val JSON_KEY_SRC = "src"
        private const val JSON_KEY_SRCV = "srcv"
        private const val JSON_KEY_APP_ID = "appid"
        private const val JSON_KEY_APP_SRCV = "appsrcv"
        const val API_PREFIX = "api"
        private const val SOFTWARE_STATEMENT_RESOURCE_NAME = "sw_stmt"
        private const val SOFTWARE_STATEMENT_RESOURCE_TYPE = "raw"
        private const val JSON_KEY_ATTESTATION = "attestation"
        private val gson = Gson()

        /**
         * Returns an empty string for debuggable builds, when the nonce flag is off, or when
         * fetching or signing the nonce fails or yields blank. Exceptions from
         * requestIntegrityToken and buildAttestationRequest are not caught here.
         */
        @Throws(JSONException::class)
        fun buildPlayIntegrityAttestation(context: Context, keyPair: KeyPair): String {
            if (PhoenixUtils.AppSecurity.isDebuggable(context)) return ""

            // check if app attestation nonce is enabled
            if (!isAttestationNonceEnabled(context)) return ""
            Telemetry.getInstance().logEvent("phnx_play_integrity_attest_start", null)

            // request nonce
            val nonce: String
            try {
                nonce = PlayIntegrityAttestor.fetchNonce(context)
            } catch (ex: Exception) {
                Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", ex.message)
                return ""
            }
            if (nonce.isBlank()) {
                Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", "phnx_play_integrity_attest_failure_blank_nonce")
                return ""
            }

            // sign the nonce with a private key
            val signResponse: String
            try {
                signResponse = KeyStoreUtils.sign(nonce, keyPair)
            } catch (ex: Exception) {
                Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", ex.message)
                return ""
            }
            if (signResponse.isBlank()) {
                Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", "phnx_play_integrity_attest_failure_blank_signed_nonce")
                return ""
            }

            // request integrity token
            val integrityTokenResposne = PlayIntegrityAttestor.requestIntegrityToken(context, signResponse)
            val attestationResponse = PlayIntegrityAttestor.buildAttestationRequest(context, integrityTokenResposne, nonce, signResponse).toString()
            Telemetry.getInstance().logEvent("phnx_play_integrity_attest_success", null)
            return attestationResponse
        }

        fun isAttestationNonceEnabled(context: Context): Boolean {
            return RemoteConfig.getInstance(context).isFeatureEnabled(RemoteConfig.FeatureFlag.APP_ATTESTATION_NONCE_ENABLED)
        }
    }
}
