/*
 * Tells the account server, once, that this device has handled a desktop sign-in request, then
 * clears the stored deeplink for that request. enqueueWork returns early unless the consent SDK is
 * ready; otherwise it places the username and session ID in input data and enqueues unique work
 * that needs a network connection. doWork reads the input back, looks up the account session,
 * posts the callback and clears the matching deeplink whatever the response. Only HTTP 200 yields
 * success; any other status, a null status or missing input yields failure, with no retry
 * requested.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONObject

class AppAuthenticatorDeviceCallbackWorker(context: Context,
                                           workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        @JvmStatic
        fun enqueueWork(
            context: Context,
            username: String,
            desktopSessionID: String
        ) {
            if (!isConsentSdkReady(context)) {
                return
            }

            // The tag joins the package, the username and the session ID, so each user and desktop
            // session pair maps to one unique work name.
            val tag = "appauthenticator_${context.applicationContext.packageName}_${username}_$desktopSessionID"

            val workManager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val inputData =
                Data.Builder()
                    .putString("username", username)
                    .putString("desktopSessionID", desktopSessionID)
                    .build()

            val request = OneTimeWorkRequest.Builder(AppAuthenticatorDeviceCallbackWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()

            // KEEP means a second enqueue for the same pair is dropped while earlier work under
            // that tag is still pending or running.
            workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, request)
        }
    }

    private fun clearDeeplink(context: Context, username: String, desktopSessionID: String) {
        val prefs = AuthUtils.AppLockPrefs.getPhoenixPrefs(context)
        val deeplink = prefs.getString("app_authenticator_deeplink", "")
        val uri = Uri.parse(deeplink)

        val params = PhoenixUtils.parseQueryParameters(uri)
        val usernameVal = params["username"]
        val desktopSessionIDVal = params["desktopSessionID"]

        // The stored deeplink is removed, together with its shown flag, only when both query
        // parameters match this job; a deeplink for another user or session stays.
        if (username == usernameVal && desktopSessionID == desktopSessionIDVal) {
            prefs.edit()
                .remove("app_authenticator_deeplink")
                .remove("app_authenticator_deeplink_shown")
                .apply()
        }
    }

    private fun buildRequestBody(context: Context, desktopSessionID: String): String {
        return JSONObject().apply {
            // The session ID is the request ID in the body and also the last path segment of the
            // URL.
            put("requestId", desktopSessionID)
            put("locale", ApiUriBuilder.LocaleInfo.fromLocale(Locale.getDefault()).country)
            put("appId", context.packageName)
            put("deviceId", PhoenixUtils.DeviceInfo.getDeviceId(context)) } .toString()
    }

    private fun sendDeviceCallback(userSession: AccountSession, requestId: String): Int? {
        val apiUribuilder = ApiUriBuilder(
            builder = Uri.Builder()
                .scheme("https")
                .authority(ServerConfig(applicationContext).host)
                .appendEncodedPath(Uri.parse("api/v3/users/@me/appInstallations").encodedPath)
                .appendPath(requestId)
        )

        val url = apiUribuilder.buildBaseUri(applicationContext).build().toString()
        val requestBody = buildRequestBody(applicationContext, requestId)
        var statusCode: Int?

        try {
            statusCode = AccountHttpClient.getInstance(applicationContext).postJsonForCode(
                applicationContext,
                url,
                userSession.getAuthHeaders(applicationContext),
                requestBody
            )
        } catch (e: HttpResponseException) {
            // An HTTP error arrives as this exception, so its code is returned as the status and
            // logged; other exceptions are not caught here.
            statusCode = e.responseCode
            PhoenixUtils.Logger2.info(
                "AppOnboardDeviceCallbackWorker",
                "${e.responseCode}:${e.responseBody}"
            )
        }
        return statusCode
    }

    override fun doWork(): Result {
        val authManager = AuthManager.getInstance(applicationContext) as AuthManager
        val username = inputData.getString("username")
        val desktopSessionID = inputData.getString("desktopSessionID")

        if (username != null && username.isNotEmpty() && desktopSessionID != null && desktopSessionID.isNotEmpty()) {
            val userSession = authManager.getAccountByUsername(username) as AccountSession
            val statusCode = sendDeviceCallback(userSession, desktopSessionID)
            // Clearing happens before the status is checked, so the deeplink is removed even when
            // the callback fails.
            clearDeeplink(applicationContext, username, desktopSessionID)

            return if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK) {
                Result.success()
            } else {
                Result.failure()
            }
        }
        return Result.failure()
    }
}
