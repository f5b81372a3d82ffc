/*
 * Asks the server, on a background thread, to stop push delivery to this app for one account.
 * doInBackground takes positional arguments, builds the disassociate URL and a single appId
 * parameter, and sends them with the account's auth headers through AuthRequestClient. The
 * optional listener hears success for status 200 and an error with the code for any other status.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.AsyncTask

class PushDisassociateTask(private val listener: Listener?) : AsyncTask<Any?, Void, Void>() {

    fun buildDisassociateUrl(context: Context, authConfig: ServerConfig): String {
        val builder: Uri.Builder = Uri.Builder()
            .scheme("https")
            .authority(authConfig.host)
            .appendEncodedPath(Uri.parse("api/v3/services/pushSystems/disassociate").encodedPath)
        return ApiUriBuilder(builder).buildBaseUri(context).build().toString()
    }

    fun buildParams(appId: String): Map<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["appId"] = appId
        return params
    }

    fun getPushClient(): AuthRequestClient {
        return AuthRequestClient.create()
    }

    override fun doInBackground(vararg objs: Any?): Void? {
        // The arguments are expected in this order: Context, username, then an optional config
        // version string.
        val context: Context = objs[0] as Context
        val username: String = objs[1] as String
        val version: String? = objs[2] as String?
        var version1 = ""
        // A null version becomes an empty string before it is passed to InstanceCache.getOrCreate.
        if (version != null) {
            version1 = version
        }
        val authManager = AuthManager.getInstance(context) as AuthManager
        val authConfig: ServerConfig = InstanceCache.getOrCreate(context, version1)
        val userSession: AccountSession = authManager.getAccountByUsername(username) as AccountSession
        val pushClient: AuthRequestClient = getPushClient()
        val responseCode: Int = pushClient.performRequest(
            context,
            userSession,
            buildDisassociateUrl(context, authConfig),
            userSession.getAuthHeaders(context),
            buildParams(context.packageName),
            true
        )
        // The listener is called on the background thread rather than on the UI thread.
        if (listener != null) {
            if (responseCode == 200) {
                listener.onSuccess()
            } else {
                listener.onError(responseCode)
            }
        }
        return null
    }

    interface Listener {
        abstract fun onSuccess()

        abstract fun onError(i: Int)
    }

    companion object
}
