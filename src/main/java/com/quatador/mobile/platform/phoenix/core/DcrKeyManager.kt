/*
 * Rotates the dynamic-client-registration key pair through three HTTP calls to an "api." authority
 * built from the login host. fetchManagementAccessToken uses the stored key pair to obtain a
 * management access token with a POST. addDcrKey and replaceDcrKey send that token as a bearer
 * header and PUT or PATCH a freshly generated public key. Each successful response's management
 * access token is stored with DcrMatStore, and a new key pair is saved only after that. Failures
 * inside the request blocks are logged and recorded under dcr_last_failed_time rather than
 * rethrown, but steps before those blocks can still throw to the caller.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONException
import java.io.IOException
import java.security.GeneralSecurityException

class DcrKeyManager(private val context: Context) {
    /**
     * Shared HTTP client singleton that performs all three JSON requests; each returns the
     * response body as a nullable string.
     */
    private val dcrStore: AccountHttpClient = AccountHttpClient.getInstance(context)
    private val gson = Gson()

    /**
     * Each path has one %s, which buildUrl fills with the client id; ADD_DCR_KEY_PATH with id
     * "abc" gives /oauth2/dcr/abc/keys.
     */
    enum class DcrKeyPath(val path: String) {
        FETCH_MANAGEMENT_ACCESS_TOKEN_PATH("/oauth2/dcr/%s/management_access_token"),
        ADD_DCR_KEY_PATH("/oauth2/dcr/%s/keys"),
        REPLACE_DCR_KEY_PATH("/oauth2/dcr/%s")
    }

    /**
     * Sends client_id, a client assertion and an attestation built over the existing key pair,
     * with no Authorization header. On success it stores the returned management access token and
     * leaves the key pair unchanged.
     */
    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun fetchManagementAccessToken(dcrClientId: String) {
        Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_mat_generation_start", null)
        val keyPair = KeyStoreUtils.getDcrKeyPair(context)
        // With no stored key pair there is nothing to attest with, so the method records a failure
        // and returns before any network call.
        if (keyPair == null) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_mat_generation_failure", "phnx_dcr_key_rotation_mat_generation_failure_null_key_pair")
            recordMaterialFailure()
            return
        }
        val tokenUri = ServerConfig(context).tokenUri
        val clientAssertion = ClientAssertion(context, dcrClientId).getClientAssertionJwt(tokenUri)
        // A blank assertion is treated as a failure rather than being sent, because
        // buildRequestBody would silently omit it from the body.
        if (clientAssertion.isBlank()) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_mat_generation_failure", "phnx_dcr_key_rotation_mat_generation_failure_blank_client_assertion")
            recordMaterialFailure()
            return
        }

        val attestation = ClientRegistration.buildPlayIntegrityAttestation(context, keyPair)
        val url = buildUrl(DcrKeyPath.FETCH_MANAGEMENT_ACCESS_TOKEN_PATH, dcrClientId)
        val headers = buildHeaders()
        val requestBody = buildRequestBody(dcrClientId = dcrClientId, clientAssertion = clientAssertion, attestationJsonString = attestation)
        try {
            // Network errors and Gson parse errors thrown here are caught by the catch block
            // below, which records a failure instead of propagating them.
            val response = dcrStore.postJson(context, url, headers, gson.toJson(requestBody))

            if (response.isNullOrBlank()) {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_mat_generation_failure", "phnx_dcr_key_rotation_mat_generation_failure_null_or_blank_response")
                recordMaterialFailure()
                return
            }
            val json = gson.fromJson(response, DCRKeyRotationResponse::class.java)
            val managementAccessToken = json.managementAccessToken
            // Only a non-null token counts as success; a parsed response without the field takes
            // the same failure path as an empty body.
            if (managementAccessToken != null) {
                Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_mat_generation_success", null)
                DcrMatStore.setDcrMat(context, managementAccessToken)
            } else {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_mat_generation_failure", "phnx_dcr_key_rotation_mat_generation_failure_null_or_blank_response")
                recordMaterialFailure()
            }
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_mat_generation_failure", e.message)
            recordMaterialFailure()
        }
    }

    /**
     * Generates a new key pair and sends its public JWK together with an attestation built over
     * it, authorized by the given token. It sends no client_id or client assertion.
     */
    @Throws(JSONException::class)
    fun addDcrKey(dcrClientId: String, managementAccessToken: String) {
        Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_add_dcr_key_start", null)
        val keyPair = try {
            // A key generation failure is logged and recorded, and the method stops before any
            // request is built.
            KeyStoreUtils.generateDCRKeyPair()
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_add_dcr_key_failure", e.message)
            recordAddKeyFailure()
            return
        }

        val attestation = ClientRegistration.buildPlayIntegrityAttestation(context, keyPair)
        val url = buildUrl(DcrKeyPath.ADD_DCR_KEY_PATH, dcrClientId)
        val headers = buildHeaders(managementAccessToken)
        val publicKey = KeyStoreUtils.generateJwkFromPublicKey(keyPair.public).toString()
        val requestBody = buildRequestBody(attestationJsonString = attestation, publicKeyString = publicKey)
        try {
            val response = dcrStore.putJson(context, url, headers, gson.toJson(requestBody))

            if (response.isNullOrBlank()) {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_add_dcr_key_failure", "phnx_dcr_key_rotation_add_dcr_key_failure_null_or_blank_response")
                recordAddKeyFailure()
                return
            }
            val json = gson.fromJson(response, DCRKeyRotationResponse::class.java)
            val matFromAddKey = json.managementAccessToken
            // The returned token is stored before the new key pair is saved; on any failure
            // nothing is saved, so the previously stored key pair stays current.
            if (matFromAddKey != null) {
                Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_add_dcr_key_success", null)
                DcrMatStore.setDcrMat(context, matFromAddKey)
                KeyStoreUtils.saveDcrKeyPair(context, keyPair)
            } else {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_add_dcr_key_failure", "phnx_dcr_key_rotation_add_dcr_key_failure_null_or_blank_response")
                recordAddKeyFailure()
            }
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_add_dcr_key_failure", e.message)
            recordAddKeyFailure()
        }
    }

    /**
     * Replaces the server's key with a new one. The body carries a client assertion and the new
     * public JWK but no attestation. The old key pair must exist, and the new one is persisted
     * only after the server returns a token.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun replaceDcrKey(dcrClientId: String, managementAccessToken: String) {
        // The rotation time is written before any check, so even an attempt that fails right away
        // updates dcr_key_rotation_time.
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "dcr_key_rotation_time", System.currentTimeMillis())
        Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_replace_dcr_key_start", null)

        // This method only checks that the old key pair exists; the pair itself is not used in the
        // request built below.
        val oldKeyPair = KeyStoreUtils.getDcrKeyPair(context)
        if (oldKeyPair == null) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", "phnx_dcr_key_rotation_replace_dcr_key_failure_null_key_pair")
            recordReplaceKeyFailure()
            return
        }

        val tokenUri = ServerConfig(context).tokenUri
        val clientAssertion = ClientAssertion(context, dcrClientId).getClientAssertionJwt(tokenUri)
        if (clientAssertion.isBlank()) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", "phnx_dcr_key_rotation_replace_dcr_key_failure_blank_client_assertion")
            recordReplaceKeyFailure()
            return
        }

        val newKeyPair = try {
            KeyStoreUtils.generateDCRKeyPair()
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", e.message)
            recordReplaceKeyFailure()
            return
        }

        val url = buildUrl(DcrKeyPath.REPLACE_DCR_KEY_PATH, dcrClientId)
        val headers = buildHeaders(managementAccessToken)
        val publicKey = KeyStoreUtils.generateJwkFromPublicKey(newKeyPair.public).toString()
        val requestBody = buildRequestBody(clientAssertion = clientAssertion, publicKeyString = publicKey)

        try {
            val response = dcrStore.patchJson(context, url, headers, gson.toJson(requestBody))

            if (response.isNullOrBlank()) {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", "phnx_dcr_key_rotation_replace_dcr_key_failure_null_or_blank_response")
                recordReplaceKeyFailure()
                return
            }
            val json = gson.fromJson(response, DCRKeyRotationResponse::class.java)
            val matFromReplaceKey = json.managementAccessToken
            if (matFromReplaceKey != null) {
                Telemetry.getInstance().logEvent("phnx_dcr_key_rotation_replace_dcr_key_success", null)
                DcrMatStore.setDcrMat(context, matFromReplaceKey)
                // Overwrites the stored old key pair only after the server has accepted the new
                // public key and returned a token.
                KeyStoreUtils.saveDcrKeyPair(context, newKeyPair)
            } else {
                Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", "phnx_dcr_key_rotation_replace_dcr_key_failure_null_or_blank_response")
                recordReplaceKeyFailure()
            }
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_dcr_key_rotation_replace_dcr_key_failure", e.message)
            recordReplaceKeyFailure()
        }
    }

    /**
     * All three record methods write the current time to the same dcr_last_failed_time key; they
     * differ only in name, so one failure timestamp is shared by every stage.
     */
    fun recordAddKeyFailure() {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "dcr_last_failed_time", System.currentTimeMillis())
    }

    fun recordReplaceKeyFailure() {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "dcr_last_failed_time", System.currentTimeMillis())
    }

    fun recordMaterialFailure() {
        AuthUtils.AppLockPrefs.putPhoenixLong(context, "dcr_last_failed_time", System.currentTimeMillis())
    }


    /**
     * Always adds src and srcv, and adds each optional part only when its argument is non-blank.
     * Attestation and public key strings are parsed into nested JSON objects, so they must be JSON
     * object text. The fetch call sends client_id, client_assertion, client_assertion_type and
     * attestation. The add call sends attestation and public_key, and the replace call sends
     * client_assertion, its type and public_key.
     */
    fun buildRequestBody(
        dcrClientId: String = "",
        clientAssertion: String = "",
        attestationJsonString: String = "",
        publicKeyString: String = ""
    ): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("src", "androidphnx")
        jsonObject.addProperty("srcv", "8.40.0")
        if (dcrClientId.isNotBlank()) {
            jsonObject.addProperty("client_id", dcrClientId)
        }
        if (clientAssertion.isNotBlank()) {
            jsonObject.addProperty("client_assertion", clientAssertion)
            jsonObject.addProperty("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
        }
        if (attestationJsonString.isNotBlank()) {
            val attestationJson = gson.fromJson(attestationJsonString, JsonObject::class.java)
            jsonObject.add("attestation", attestationJson)
        }
        if (publicKeyString.isNotBlank()) {
            val publicKeyJson = gson.fromJson(publicKeyString, JsonObject::class.java)
            jsonObject.add("public_key", publicKeyJson)
        }
        return jsonObject
    }

    /**
     * The Authorization header is added only for a non-blank token, so the default argument used
     * by fetchManagementAccessToken yields a Content-Type header alone.
     */
    fun buildHeaders(
        managementAccessToken: String = "",
    ): Map<String, String> {
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (managementAccessToken.isNotBlank()) {
            headers["Authorization"] = "Bearer " + managementAccessToken
        }
        return headers
    }

    fun buildUrl(dcrKeyRotationPath: DcrKeyPath, dcrClientId: String): String {
        val authorityIdp = ServerConfig.buildLoginHost(context)
        val authority = "api.$authorityIdp"
        val dcrPath = String.format(dcrKeyRotationPath.path, dcrClientId)
        val builder = Uri.Builder().scheme("https").authority(authority).path(dcrPath)
        return builder.build().toString()
    }
}
