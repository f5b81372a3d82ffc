/*
 * Sends JSON POST requests through one lazily built OkHttp client, turns connectivity, transport
 * and HTTP failures into NetworkException, and reports failed Bayeux channel exchanges as
 * analytics events. One NetworkApi lives in the companion, and getSharedInstance returns null
 * until initialize or getOrCreateInstance has run. post2 builds the request and hands it to
 * executeRequest, which checks connectivity, runs the call on the shared client and maps each
 * failure by exception type or status code. reportResponseError filters a failed exchange and
 * fills in its details, then sendErrorEvent sends a flat string map to both trackers.
 */
package app.transport

import analytics.Analytics2 as AnalyticsInitializer
import android.content.Context
import android.net.ConnectivityManager
import messaging.message.BayeuxMessage
import privacy.Logger2
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlin.math.min
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The constructor is private, so instances come only from getOrCreateInstance or initialize, which
 * keep a single shared one in the companion.
 */
class NetworkApi private constructor(context: Context) {

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity.
     */
    val context: Context = context.applicationContext
    private var _client: OkHttpClient? = null
    // when set, the FlipperInterceptorProvider interceptor is added to new clients
    private var cacheEnabled = true
    /**
     * Connect timeout in milliseconds: 300000 ms is five minutes.
     */
    private val connectTimeout: Long = 300000

    val client: OkHttpClient
        get() {
            // Built on first access under a lock on this instance, so concurrent callers share one
            // client; cacheEnabled is read only at that moment, so later changes do not affect an
            // existing client.
            synchronized(this) {
                if (_client == null) {
                    _client = createClient(context)
                }
                return _client!!
            }
        }


    /**
     * A null list yields a default client; entries are added as application interceptors in list
     * order, and a null entry makes !! throw NullPointerException.
     */
    fun buildClient(interceptors: List<Interceptor?>?): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        if (interceptors != null) for (interceptor in interceptors) {
            builder.addInterceptor(interceptor!!)
        }
        return builder.build()
    }

    /**
     * The interceptor comes from this.context while the cache directory comes from the argument;
     * the settings below override what buildClient produced: connect 5 min, read 10 min, write 30
     * min, plus a 2 MiB HTTP cache.
     */
    fun createClient(context: Context): OkHttpClient {
        val interceptorList: MutableList<Interceptor?> = ArrayList()
        val flipperInterceptor: Interceptor? =
            if (cacheEnabled) FlipperInterceptorProvider.getInstance(this.context)?.interceptor else null
        flipperInterceptor?.let{interceptorList.add(it)}
        val cache = Cache(context.cacheDir, IMAGE_CACHE_SIZE)
        return buildClient(interceptorList).newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .cache(cache)
            .build()
    }

    /**
     * Each map entry becomes one header and the string is sent as UTF-8 JSON; the context only
     * feeds the connectivity check, and on success the caller owns the open Response and must
     * close it.
     */
    @Throws(NetworkException::class)
    fun post2(
        context: Context,
        url: String,
        headers: Map<String, String>,
        data: String
    ): Response {
        val heads = Headers.Builder()
        for ((key, value) in headers) {
            heads.add(key, value)
        }
        val postRequest = Request.Builder()
            .url(url)
            .headers(heads.build())
            .post(data.toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull()))
            .build()
        return executeRequest(context, postRequest)
    }



    @Throws(NetworkException::class)
    private fun executeRequest(context: Context, request: Request): Response {
        // check for connectivity.
        if (!isNetworkAvailable(context)) {
            throw NetworkException(NetworkException.NETWORK_UNAVAILABLE, "Unable to connect to the internet.")
        }
        var response: Response?
        try {
            response = client.newCall(request).execute()
        } catch (e: SSLHandshakeException) {
            // The system-date hint is prefixed to the handshake message when there is one.
            throw NetworkException(
                NetworkException.NETWORK_SSL, if (e.message != null) "Check system date and try again. " + e.message else "Check system date and try again."
            )
        } catch (e: SocketTimeoutException) {
            throw NetworkException(NetworkException.NETWORK_TIMEOUT, "Network timeout.")
        } catch (e: SocketException) {
            throw NetworkException(NetworkException.NETWORK_TIMEOUT, "Network timeout.")
        } catch (e: IOException) {
            // Any other I/O failure keeps its message under the NETWORK_AVAILABLE code.
            throw NetworkException(NetworkException.NETWORK_AVAILABLE, e.message)
        }
        // For a non-2xx status the body is read and closed before mapping, so the Response cannot
        // be read again afterwards.
        if (!response!!.isSuccessful) {
            val statusCode = response.code
            val responseBody = readErrorBody(response)
            when (statusCode) {
                // These client errors carry the raw body as both message and body; a 404 with body
                // "not found" gives message "not found" and response code 404.
                400, 403, 404, 405, 415 -> throw NetworkException(
                    statusCode,
                    responseBody,
                    responseBody
                )
                // 408 and 504 are recast as NETWORK_TIMEOUT with errorType 1, so the HTTP status
                // itself is not kept.
                408 -> throw NetworkException(
                    NetworkException.NETWORK_TIMEOUT, "Client timeout.", 1
                )
                504 -> throw NetworkException(
                    NetworkException.NETWORK_TIMEOUT, "Gateway timeout.", 1
                )
            }
            // Any other status, such as 500, keeps its code with a fixed message and the body.
            throw NetworkException(
                statusCode, "Failed to retrieve data from the server.", responseBody
            )
        }
        return response
    }

    @Throws(NetworkException::class)
    fun readErrorBody(response: Response): String {
        val responseBody = response.body
        var text: String?
        try {
            text = responseBody?.string()
            if (text != null) {
                return text
            }
        } catch (e: IOException) {
            throw NetworkException(NetworkException.NETWORK_AVAILABLE, e.message)
        } finally {
            responseBody?.close()
        }
        throw NetworkException(NetworkException.NETWORK_AVAILABLE, null)
    }

    companion object {
        /**
         * Backing store for sSharedInstance, which all reads and writes go through.
         */
        @JvmStatic
        private var instance: NetworkApi? = null

        @JvmStatic
        fun reportResponseError(
            endpoint: String?,
            timeTaken: Long,
            retryCount: Int,
            errCode: Int,
            errors: String?,
            messages: List<BayeuxMessage?>?,
            message: BayeuxMessage?
        ) {
            checkAndLogResponseError2(
                endpoint,
                timeTaken,
                retryCount,
                errCode,
                errors,
                messages,
                message
            )
        }

        @JvmStatic
        fun getSharedInstance(): NetworkApi? {
            return sSharedInstance
        }


        @Synchronized
        fun getOrCreateInstance(context: Context): NetworkApi {
            if (sSharedInstance == null) {
                sSharedInstance = NetworkApi(context)
            }
            return sSharedInstance!!
        }

        /**
         * Its public setter can replace or clear the shared instance without taking the lock used
         * by getOrCreateInstance.
         */
        var sSharedInstance: NetworkApi?
            get() = instance
            set(sharedInstance) {
                instance = sharedInstance
            }

        @JvmStatic
        fun initialize(context: Context) {
            getOrCreateInstance(context)
        }

        /**
         * False when the connectivity service is absent or there is no active network; a network
         * that is still connecting counts as available.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkInfo = connectivityManager?.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }

        /**
         * A response marked not loggable or suppressed ends the report early; otherwise the error
         * text, channel, id and client id are chosen, ignorable errors are dropped and one event
         * is sent.
         */
        private fun checkAndLogResponseError2(
            pEndpoint: String?,
            duration: Long,
            retryCount: Int,
            status: Int,
            lastError: String?,
            stuck: List<BayeuxMessage?>?,
            resp: BayeuxMessage?
        ) {
            var endpoint = pEndpoint

            try {
                resp?.let {
                    // Because let is inline, this return leaves checkAndLogResponseError2 itself,
                    // not just the lambda.
                    if (!it.isLoggable || it.isSuppressed) return
                }

                var responseMessage: String
                var requestChannel: String
                var messageId: String
                var clientID: String

                if (lastError == null) {
                    responseMessage = ""
                }
                else {
                    responseMessage = lastError
                }

                if (resp == null) {
                    requestChannel = ""
                    messageId = ""
                    clientID = ""
                } else {
                    Logger2.logDebug(
                        "+++", "+++ checkAndLogResponseError(), " + resp.channel + ", "
                                + resp.clientId + ", " + resp.id + ", response: " + resp.payload
                    )
                    // When a response message exists, its error replaces lastError entirely.
                    requestChannel = resp.channel
                    messageId = resp.id
                    clientID = resp.clientId
                    responseMessage = resp.error
                }
                // Keeps at most 66 characters: a 100-character error becomes its first 66, and the
                // ignore list is matched against this cut text.
                responseMessage = responseMessage.substring(0, min(responseMessage.length, 66))
                if (responseMessage == null) {
                    responseMessage = ""
                }
                // Only exact matches are dropped; an error with extra text after one of these
                // codes is still reported.
                if (isIgnorableError(responseMessage)) return
                // Blanks left by a missing response are filled from the first pending message;
                // with resp null and stuck[0] on /meta/connect, the channel becomes /meta/connect
                // and the event connectFailed.
                if (stuck != null && stuck.isNotEmpty()) {
                    // check for empty values
                    val requestMsg = stuck[0]
                    if (requestMsg != null) {
                        if (requestChannel != null && requestChannel.isEmpty())
                            requestChannel = requestMsg.channel
                        if (clientID != null && clientID.isEmpty()) clientID =
                            requestMsg.clientId
                        if (messageId != null && messageId.isEmpty()) messageId =
                            requestMsg.id
                    }
                }
                // create event name.
                var eventName = ""
                // Any other channel leaves eventName empty, and the event is still sent under that
                // empty name.
                when (requestChannel) {
                    "/meta/handshake" -> eventName = "handShakeFailed"
                    "/meta/unsubscribe" -> eventName = "unubscribeFailed"
                    "/meta/subscribe" -> eventName = "subscribeFailed"
                    "/meta/connect" -> eventName = "connectFailed"
                    "/meta/disconnect" -> eventName = "disconnectFailed"
                }

                // This argument order puts retryCount into sendErrorEvent's errCode, reported as
                // httpstatus, and status into errorNum, reported as errCode; a null endpoint goes
                // out as an empty string.
                sendErrorEvent(eventName, endpoint ?: "",
                    duration, retryCount, requestChannel,
                    status, responseMessage, messageId, clientID)
            } catch (e: Throwable) {
                // Catching Throwable keeps a reporting failure from reaching the caller; it is
                // only logged.
                Logger2.logError("NetworkAPI", "+++ !!! exception in checkAndLogResponseError(), $e", e)
            }
        }

        private fun isIgnorableError(code: String): Boolean {
            return (code == "403:denied_by_security_policy:invalid_credential" || code == "403::could not validate uid" || code == "403::could not validate user id" || code == "402::session_terminated")
        }
        
        /**
         * Builds a ten-entry string map, with a null cid sent as an empty string, and passes it
         * both to trackEvent, which does nothing, and to the analytics tracker.
         */
        fun sendErrorEvent(
            eventName : String, url : String, dur  :Long, errCode : Int, requestChannel : String, errorNum : Int, errDesc : String,
            requestId : String, cid : String?) {
            val map : MutableMap<String, String> = HashMap<String, String>()
            map[NETWORK_ENDPOINT_URL_KEY] = url!!
            map[NETWORK_REQUEST_CHANNEL_KEY] = requestChannel
            map[NETWORK_ERROR_DESC_KEY] = errDesc
            map[NETWORK_ERROR_CODE_KEY] = errorNum.toString()
            map[NETWORK_MESSAGE_ID_KEY] = requestId
            map[NETWORK_CLIENT_ID_KEY] = cid ?:  ""
            map[NETWORK_SDK_NAME] = NETWORK_ONBOARDING
            map[NETWORK_SDK_VERSION_KEY] = NETWORK_SDK_VERSION

            // perfid(dur), httpstatus(errcode)
            map[NETWORK_DUR_KEY] = dur.toString()
            map[NETWORK_ERR_CODE] = errCode.toString()

            // send it to analytics.
            trackEvent(eventName, map)
            AnalyticsInitializer.trackCustomEvent(eventName, map, true)
        }


        /**
         * Fixed values that sendErrorEvent sends under sdkName and sdk_ver.
         */
        const val NETWORK_ONBOARDING : String = "com.example.push.notification"
        const val NETWORK_SDK_VERSION : String = "2.0.1"
        /**
         * Keys of the map built in sendErrorEvent.
         */
        const val NETWORK_SDK_VERSION_KEY : String  = "sdk_ver"
        const val NETWORK_ENDPOINT_URL_KEY : String  = "endpoint"
        const val NETWORK_REQUEST_CHANNEL_KEY : String  = "requestChannel"
        const val NETWORK_CLIENT_ID_KEY : String  = "clientId"
        const val NETWORK_MESSAGE_ID_KEY : String  = "messageId"
        const val NETWORK_ERROR_CODE_KEY : String  = "errCode"
        const val NETWORK_ERROR_DESC_KEY : String   = "errDesc"
        const val NETWORK_SDK_NAME : String  = "sdkName"
        const val NETWORK_DUR_KEY : String  = "dur"
        const val NETWORK_ERR_CODE : String  = "httpstatus"
    }
}

/**
 * 2 * 1024 * 1024 = 2,097,152 bytes; the L suffix makes it a Long, the type that okhttp's Cache
 * size takes.
 */
const val IMAGE_CACHE_SIZE = 2 * 1024 * 1024L
