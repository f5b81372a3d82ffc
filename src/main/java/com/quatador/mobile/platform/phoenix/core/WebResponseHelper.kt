package com.quatador.mobile.platform.phoenix.core

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import org.json.JSONObject

// Utility that builds URLs and JSON responses for
// the WebView bridge inside BaseWebViewActivity.
abstract class WebResponseHelper {
    companion object {
        // Builds a simple status JSON payload (for example {"status":"waiting"}).
        fun buildStatusJson(key: String, value: String): String {
            return JSONObject().put(key, value).toString()
        }

        // Produces an https URL for the given path on the login host.
        @JvmStatic
        fun buildUrl(activity: BaseWebViewActivity, requestPath: String): String {
            val loginHost = ServerConfig.buildLoginHost(activity)
            return Uri.Builder().scheme("https").authority(loginHost).path(requestPath).toString()
        }

        // Wraps raw JSON into a WebResourceResponse object that the WebView can consume.
        @JvmStatic
        fun toWebResponse(jsonString: String): WebResourceResponse {
            // Encodes as UTF-8 explicitly so the bytes match the charset declared in the response.
            val buffer = ByteArrayInputStream(jsonString.toByteArray(StandardCharsets.UTF_8))
            return WebResourceResponse("application/json", "UTF-8", buffer)
        }

        // Convenience helper for sending {"<key>":"failed"} back to the embedded WebView.
        fun failedResponse(key: String): WebResourceResponse {
            return toWebResponse(buildStatusJson(key, "failed"))
        }

        /**
         * Sends {"<key>":"waiting"}. Like failedResponse, it uses the default 200 status.
         */
        fun waitingResponse(key: String): WebResourceResponse {
            return toWebResponse(buildStatusJson(key, "waiting"))
        }
    }
}
