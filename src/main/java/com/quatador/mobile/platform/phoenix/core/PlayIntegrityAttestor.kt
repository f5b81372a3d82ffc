/*
 * Carries out the client side of a Play Integrity attestation: fetch a nonce from the device API,
 * ask the Play Integrity library for a token bound to that nonce, then build the JSON request that
 * carries the token back. requestIntegrityToken blocks on Tasks.await, which must not be called on
 * the main thread, and fetchNonce returns the response synchronously. Parse failures and token
 * failures are logged to Telemetry and come back as an empty string rather than an exception, so
 * callers must check for an empty result.
 */
package com.quatador.mobile.platform.phoenix.core

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse

import android.content.Context
import android.net.Uri
import android.os.Build

import com.google.android.gms.tasks.Task

import com.google.android.gms.tasks.Tasks

import java.util.concurrent.ExecutionException


import org.json.JSONException
import org.json.JSONObject

object PlayIntegrityAttestor {
    // build GET nonce URI
    private fun buildNonceUri(context: Context,
                              encodedDeviceId: String?): Uri {
        val builder = Uri.Builder()
        builder.scheme("https")
                .authority(ApiUriBuilder.formatIdpUrl(context, "api.device.%s"))
                .appendEncodedPath("v1/device/android/attestation")
                .appendEncodedPath("nonce")
                .appendQueryParameter("deviceId", encodedDeviceId)
                .appendQueryParameter("appId", context.packageName)
                .appendQueryParameter("appVersion", ApiUriBuilder.getAppVersion(context))
                .appendQueryParameter("sdkVersion", Build.VERSION.SDK_INT.toString())
                .appendQueryParameter("attestationType", "play-integrity")
        return builder.build()
    }

    // build JSON body object (API request)
    @Throws(JSONException::class)
    fun buildAttestationBody(context: Context, integrityToken: String?, encodedDeviceId: String?): JSONObject {
        // Repeats the device and app fields of the nonce request and adds the token; org.json's
        // put removes a key whose value is null, so a null token or device id leaves that key out.
        val jsonObject = JSONObject()
        jsonObject.put("deviceId", encodedDeviceId)
        jsonObject.put("attestationType", "play-integrity")
        jsonObject.put("token", integrityToken)
        jsonObject.put("appId", context.packageName)
        jsonObject.put("appVersion", ApiUriBuilder.getAppVersion(context))
        jsonObject.put("sdkVersion", Build.VERSION.SDK_INT.toString())
        return jsonObject
    }

    // build API request body
    @Throws(JSONException::class)
    fun buildAttestationRequest(context: Context, attestationJws: String,
                                nonce: String, signedNonce: String): JSONObject {
        // The body is nested under data with platform beside it, e.g.
        // {"data":{...,"nonce":n,"signedNonce":s},"platform":"android"}.
        val bodyObject = buildAttestationBody(context, attestationJws, DeviceIdHelper.getEncodedDeviceId(context))
        bodyObject.put("nonce", nonce)
        bodyObject.put("signedNonce", signedNonce)
        val requestObject = JSONObject()
        requestObject.put("data", bodyObject)
        requestObject.put("platform", "android")
        return requestObject
    }

    // parse nonce response JSON
    fun parseNonce(result: String): String {
        return try {
            val json = JSONObject(result)
            // optString returns an empty string when the key is missing, the same result as a
            // parse failure, but only the parse failure is logged.
            json.optString("nonce")
        } catch (ex: JSONException) {
            Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", "JSON Parsing exception")
            ""
        }
    }

    fun requestIntegrityToken(context: Context, nonce: String): String {
        var token = ""
        val integrityManager = IntegrityManagerFactory.create(context)

        val response: Task<IntegrityTokenResponse> = integrityManager
            .requestIntegrityToken(IntegrityTokenRequest.builder()
                // Google Cloud project number
                .setCloudProjectNumber(0L)
                .setNonce(nonce)
                .build())

        try {
            // Tasks.await blocks until the token task completes; task failures arrive as
            // ExecutionException and are logged under a different event from other errors, and the
            // token stays empty in both cases.
            val tokenResponse = Tasks.await(response)
            Telemetry.getInstance().logEvent("phnx_play_integrity_attest_success", null)
            token = tokenResponse.token()
        } catch (e: ExecutionException) {
            val errorMessage = "ExecutionException: " + e.localizedMessage
            Telemetry.getInstance().logMessage("phnx_play_int_attest_google_api_failure", errorMessage)
        } catch (e: Exception) {
            Telemetry.getInstance().logMessage("phnx_play_integrity_attest_failure", e.message)
        }
        return token
    }

    /**
     * Fetch nonce using network layer
     */
    @Throws(HttpResponseException::class)
    fun fetchNonce(context: Context): String {
        val uri = buildNonceUri(context, DeviceIdHelper.getEncodedDeviceId(context))
        // HttpResponseException from the request reaches the caller, unlike parse errors, which
        // parseNonce turns into an empty nonce.
        val response: String = AccountHttpClient.getInstance(context).get(context, uri.toString(), null)
        return parseNonce(response)
    }
}
