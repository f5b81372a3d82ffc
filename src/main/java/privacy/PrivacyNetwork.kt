/*
 * Sends JSON GET and POST requests over HttpURLConnection and returns each response body parsed as
 * a JSONObject. Both request methods pick a target URL (the url field if set, otherwise the
 * resolve rewrite), open a connection, pass it through applySslPinning, add the headers from
 * buildHeaders and read the body with readStream. Any status other than 200 becomes a
 * NetworkException carrying that code, and each outcome is reported as a PrivacyLogger event with
 * URI, elapsed time, code and body. A shared instance, created lazily in the companion or replaced
 * through setInstance, serves the static post entry point.
 */
package privacy

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

internal class PrivacyNetwork {
    // When set, used instead of the URL passed to a request
    private var url: URL? = null

    companion object {
        private const val LOG_TAG = "Privacy-network"

        /**
         * Volatile so the unlocked first read in getOrCreate sees an instance fully built by
         * another thread.
         */
        @Volatile
        private var instance: PrivacyNetwork? = null

        /**
         * Exposed as a plain static field to Java callers; applySslPinning reads it afresh on
         * every request.
         */
        @JvmField
        var pinningEnabled = false

        /**
         * The "privacy.server.url" setting, when given, replaces the scheme and host of every
         * request, so the calls reach a server of this machine.
         */
        fun resolve(stringUrl: String?): String? {
            val base = System.getProperty("privacy.server.url")
            // A null or empty property returns the input unchanged, and so does a null stringUrl.
            if (base.isNullOrEmpty() || stringUrl == null) return stringUrl
            // An unparseable stringUrl throws MalformedURLException here, before any connection
            // opens.
            val target = URL(stringUrl)
            return base.trimEnd('/') + target.file
        }

        @Throws(NetworkException::class)
        fun post(url: String?, reqHeaders: Map<String, String>?, reqBody: JSONObject?): JSONObject? {
            // Goes through the shared instance, so that instance's url override, if set, replaces
            // the given url.
            return getOrCreate().postJson(url, reqHeaders, reqBody)
        }

        fun getInstance(): PrivacyNetwork? {
            return instance
        }

        fun setInstance(instance: PrivacyNetwork?) {
            Companion.instance = instance
        }

        /**
         * Double-checked locking: the re-read inside the lock on the companion stops two racing
         * threads from each creating an instance.
         */
        fun getOrCreate(): PrivacyNetwork {
            var instance = getInstance()
            if (instance == null) {
                synchronized(this) {
                    instance = getInstance()
                    if (instance == null) {
                        instance = PrivacyNetwork()
                        setInstance(instance)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Carries the HTTP status code separately from the message so callers can branch on it.
     */
    internal class NetworkException(
        json: String?,
        private val code: Int
    ) : Exception(json) {
        fun getCode(): Int {
            return code
        }

        companion object {
            /**
             * For example, create("{}", 404) gives the message "Network error, code: 404,
             * message:{}".
             */
            fun create(json: String?, code: Int): NetworkException {
                return NetworkException(
                    String.format(
                        Locale.US,
                        "Network error, code: %d, message:%s",
                        code,
                        json
                    ),
                    code
                )
            }
        }

        /**
         * Logging happens at construction, so the error is logged even when a caller catches and
         * ignores the exception.
         */
        init {
            if (json != null) {
                Log.e(LOG_TAG, json)
            }
        }
    }

    @Throws(NetworkException::class, IOException::class, JSONException::class)
    fun getJson(stringUrl: String, reqHeaders: Map<String, String>?): JSONObject? {
        var urlConnection: HttpURLConnection? = null
        val start = System.currentTimeMillis()
        try {
            // The url field takes precedence, so stringUrl is neither resolved nor parsed when it
            // is set.
            val fromUrl = url ?: URL(resolve(stringUrl))
            urlConnection = fromUrl.openConnection() as HttpURLConnection
            // A chunk length of 0 selects the default chunk size.
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.requestMethod = "GET"
            // The returned connection is the one used from here on.
            urlConnection = applySslPinning(urlConnection = urlConnection, url = fromUrl)
            // Content-Type is always forced to application/json, whatever the caller passes.
            val headers = buildHeaders(reqHeaders)
            for ((key, value) in headers) {
                urlConnection.setRequestProperty(key, value)
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure, and
            // the body is read from errorStream, or from inputStream when there is none.
            return if (urlConnection.responseCode != HttpsURLConnection.HTTP_OK) {
                val resBody = readStream(urlConnection.errorStream ?: urlConnection.inputStream)
                PrivacyLogger.newEventBuilder()
                    .putUri(stringUrl).putDuration(System.currentTimeMillis() - start).putResponseCode(
                        urlConnection.responseCode
                    ).putResponse(resBody).sendError("privacy_network_failure")
                throw NetworkException.create(resBody, urlConnection.responseCode)
            } else {
                val resBody = readStream(urlConnection.inputStream)
                // A body that is not a JSON object, such as an empty body or an array, throws
                // JSONException, and no success event is sent.
                val result = JSONObject(resBody)
                PrivacyLogger.newEventBuilder().putUri(stringUrl).putDuration(
                    System.currentTimeMillis() - start
                ).putResponseCode(urlConnection.responseCode).putResponse(resBody).sendError("privacy_network_success")
                result
            }
        } finally {
            // Runs on every exit path, including the NetworkException thrown above.
            urlConnection?.disconnect()
        }
    }

    @Throws(NetworkException::class)
    fun postJson(
        stringUrl: String?,
        reqHeaders: Map<String, String>?,
        reqBody: JSONObject?
    ): JSONObject? {
        var urlConnection: HttpURLConnection? = null
        var writer: BufferedWriter? = null
        val start = System.currentTimeMillis()
        try {
            val fromUrl = url ?: URL(resolve(stringUrl))
            urlConnection = fromUrl.openConnection() as HttpURLConnection
            // Must be set before outputStream is requested, or the connection refuses to give a
            // request stream.
            urlConnection.doOutput = true
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.requestMethod = "POST"
            urlConnection = applySslPinning(urlConnection = urlConnection, url = fromUrl)
            val headers = buildHeaders(reqHeaders)
            for ((key, value) in headers) {
                urlConnection.setRequestProperty(key, value)
            }
            // Opening the output stream fixes the request headers, so they have to be set before
            // this point; the writer uses the platform default charset.
            writer = BufferedWriter(OutputStreamWriter(urlConnection.outputStream))
            // A null body still sends a request, just with an empty body.
            if (reqBody != null) writer.write(reqBody.toString())
            writer.flush()
            // The body ends here: reading the response closes the request stream, after which a
            // flush from the writer would fail.
            writer.close()
            return if (urlConnection.responseCode != HttpsURLConnection.HTTP_OK) {
                val resBody = readStream(urlConnection.errorStream ?: urlConnection.inputStream)
                // Events are only sent when stringUrl is non-null, unlike getJson, which always
                // has a URL.
                if (stringUrl != null) {
                    PrivacyLogger.newEventBuilder().putUri(stringUrl)
                        .putDuration(System.currentTimeMillis() - start).putResponseCode(
                            urlConnection.responseCode
                        ).putResponse(resBody)
                        .sendError("privacy_network_failure")
                }
                Logger2.logDebug(
                    LOG_TAG,
                    "POST Request url = $stringUrl" + "\n" + "reqHeaders = $reqHeaders" +
                            "\n" + "reqBody = $reqBody" + "\n" + "Response code = ${
                            urlConnection.responseCode
                        }" +
                            "\n" + "resBody = $resBody"
                )
                throw NetworkException.create(resBody, urlConnection.responseCode)
            } else {
                val resBody = readStream(urlConnection.inputStream)
                // As in getJson, a body that is not a JSON object throws JSONException here,
                // before the success event.
                val result = JSONObject(resBody)
                if (stringUrl != null) {
                    PrivacyLogger.newEventBuilder().putUri(stringUrl)
                        .putDuration(System.currentTimeMillis() - start).putResponseCode(
                            urlConnection.responseCode
                        ).putResponse(resBody)
                        .sendError("privacy_network_success")
                }
                Logger2.logDebug(
                    LOG_TAG,
                    "POST Request url = $stringUrl" + "\n" + "reqHeaders = $reqHeaders" +
                            "\n" + "reqBody = $reqBody" + "\n" + "Response code = ${
                            urlConnection.responseCode
                        }" +
                            "\n" + "resBody = $result"
                )
                result
            }
        } finally {
            // A writer left open by a failure is closed before disconnect.
            writer?.close()
            urlConnection?.disconnect()
        }
    }

    fun buildHeaders(headers: Map<String, String>?): Map<String, String> {
        // With no caller headers the result is just the immutable single Content-Type entry.
        if (headers == null) return Collections.singletonMap("Content-Type", "application/json")
        val headersMap = HashMap<String, String>()
        headersMap.putAll(headers)
        // A caller's "Content-Type" value is overwritten, but a key with different case such as
        // "content-type" stays alongside it.
        headersMap["Content-Type"] = "application/json"
        return Collections.unmodifiableMap(headersMap)
    }

    @Throws(IOException::class)
    fun readStream(`is`: InputStream?): String {
        val sb = StringBuilder()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(InputStreamReader(`is`))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            return sb.toString()
        } finally {
            // Closing the reader also closes the underlying stream passed in.
            reader?.close()
        }
    }

    fun applySslPinning(
        urlConnection: HttpURLConnection,
        url: URL
    ): HttpURLConnection {
        if (pinningEnabled) {
            Logger2.logDebug(LOG_TAG, "SSL pinning is enabled")
            url.host
            // The pinned path never yields a connection
            throw NullPointerException()
        }
        // When pinning is off the connection passes through unchanged.
        Logger2.logDebug(LOG_TAG, "SSL pinning is disabled")
        return urlConnection
    }
}
