/*
 * Sends requests to endpoints that answer with JSON, relative to a base URL. The companion's
 * init(Context) must run before any instance is constructed. The nested builder gathers
 * per-instance settings. newRequest builds GET, DELETE or form-POST requests, and newJsonRequest
 * builds JSON POST requests; both add the User-Agent and an optional Cookie header. getJson and
 * postJson pick a client lazily through ensureClient, suspend on await, and parse the body into a
 * JSONObject. The OkHttpClient objects are cached in the companion and shared by every instance,
 * split only by whether an interceptor is set.
 */
package app.network2

import android.content.Context
import errors.AppError
import java.net.HttpCookie
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import okhttp3.ConnectionPool
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONException
import org.json.JSONObject

class JsonHttpClient
private constructor(
    builder: JsonHttpClientBuilder
) {

    companion object {
        /**
         * Created once by init and passed to every built client. buildClient dereferences it with
         * !!, and the constructor's initialized check guards that.
         */
        private var connectionPool: ConnectionPool? = null
        private var appContext: Context? = null

        private var initialized = false

        @Volatile
        private var enabled = true

        /**
         * Later calls return early, so only the first Context's application context is kept.
         */
        fun init(cxt: Context) {
            if (initialized) {
                return
            }
            if (appContext == null) {
                appContext = cxt.applicationContext
            }
            if (connectionPool == null) {
                connectionPool = ConnectionPool()
            }
            initialized = true
        }

        private fun verifyAnyHost(hostname: String, sslSession: SSLSession): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
        }

        /**
         * Whichever instance first calls ensureClient builds each cached client with its own
         * timeout, host verifier and network interceptors. All later instances reuse that client
         * whatever their own settings are.
         */
        private var sharedClient: OkHttpClient? = null
        private var sharedClientWithInterceptor: OkHttpClient? = null
        private val jsonMediaType = "application/json".toMediaTypeOrNull()
    }


    class JsonHttpClientBuilder(
        val baseUrl: String
    ) {

        var userAgent: String = ""
            private set
        /**
         * The builder has no setter for this, so every client uses a 10000 ms connect timeout.
         */
        var timeoutMillis: Long = 10000
            private set

        var trustAllHosts: Boolean = false
            private set

        var tag: String? = null
            private set

        var interceptor: Interceptor? = null
            private set

        var networkInterceptors: List<Interceptor>? = null
            private set

        /**
         * Called on every request build, so cookies are read fresh each time.
         */
        var cookieProvider: (() -> List<HttpCookie>)? = null
            private set

        fun build(): JsonHttpClient
                = JsonHttpClient(this)

        fun setCookieProvider(cookieProvider: () -> List<HttpCookie>) {
            this.cookieProvider = cookieProvider
        }

        fun setTrustAllHosts(trustAllHosts: Boolean): JsonHttpClientBuilder {
            this.trustAllHosts = trustAllHosts
            return this
        }

        fun setNetworkInterceptors(networkInterceptors: List<Interceptor>?): JsonHttpClientBuilder {
            this.networkInterceptors = networkInterceptors
            return this
        }

        fun setTag(tag: String?): JsonHttpClientBuilder {
            this.tag = tag
            return this
        }

        fun setUserAgent(userAgent: String): JsonHttpClientBuilder {
            this.userAgent = userAgent
            return this
        }
    }

    private val baseUrl: String
    private val userAgent: String
    private val timeoutMillis: Long
    private val trustAllHosts: Boolean
    private val tag: String?
    private val interceptor: Interceptor?
    private val networkInterceptors: List<Interceptor>?
    private val cookieProvider: (() -> List<HttpCookie>)?

    init {
        // Constructing an instance before JsonHttpClient.init throws AppError.
        if (!initialized) {
            throw AppError("JsonHttpClient is not initialized")
        }
        this.baseUrl = builder.baseUrl
        this.userAgent = builder.userAgent
        this.timeoutMillis = builder.timeoutMillis
        this.trustAllHosts = builder.trustAllHosts
        this.tag = builder.tag
        this.interceptor = builder.interceptor
        this.networkInterceptors = builder.networkInterceptors
        this.cookieProvider = builder.cookieProvider
    }

    // Cookies are joined by ";" with no space, using each HttpCookie's toString form. A null or
    // empty list adds no Cookie header.
    private fun addCookieHeader(
        builder: Request.Builder
    ): Request.Builder {
        val cookies = cookieProvider?.invoke()
        if (cookies?.isNotEmpty() == true) {
            builder.addHeader("Cookie", cookies.joinToString(";", transform = {
                it.toString()
            }))
        }
        return builder
    }

    // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults. With
    // trustAllHosts, host checks go to the platform's default HttpsURLConnection verifier.
    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        builder.connectionPool(connectionPool!!)
        if (trustAllHosts) {
            builder.hostnameVerifier { hostname, sslSession -> verifyAnyHost(hostname, sslSession) }
        }
        interceptor?.let {
            builder.addInterceptor(it)
        }

        val nis = networkInterceptors
        if (nis?.isNotEmpty() == true) {
            for (ni in nis) {
                builder.addNetworkInterceptor(ni)
            }
        }
        return builder.build()
    }

    enum class HttpMethod {
        POST,
        GET,
        DELETE
    }

    fun newRequest(
        path: String,
        type: HttpMethod,
        list: List<NameValuePair>?
    ): Request.Builder {
        // The URL is plain concatenation with no separator inserted. For example, base "x/api"
        // plus path "/v" gives "x/api/v".
        val url = baseUrl + path
        // An explicit Accept-Encoding of identity stops OkHttp from adding gzip and decompressing
        // transparently, so the body arrives uncompressed.
        val builder = Request.Builder()
            .header("Accept-Encoding", "identity")
            .url(url)
            .removeHeader("User-Agent")
            .addHeader("User-Agent", userAgent)
            .addHeader("Accept-Version", "2.0")

        addCookieHeader(builder)

        tag?.let {
            builder.tag(it)
        }

        return when (type) {
            HttpMethod.GET -> {
                builder.get()
            }

            HttpMethod.DELETE -> {
                builder.delete()
            }

            // POST needs a non-null list, because !! throws on null. An empty list sends an empty
            // form body.
            HttpMethod.POST -> {
                val fb = FormBody.Builder()
                for (g in list!!) {
                    fb.add(g.name, g.value)
                }
                builder.post(fb.build())
            }

            else -> {
                val fb = FormBody.Builder()
                for (g in list!!) {
                    fb.add(g.name, g.value)
                }
                builder.post(fb.build())
            }
        }
    }

    // Always builds a POST. A null json sends an empty body with no Content-Type; otherwise the
    // body is UTF-8 bytes typed application/json. No tag is applied here.
    fun newJsonRequest(uri: String, json: String?): Request.Builder {
        val requestBody = json?.toByteArray(Charset.forName("UTF-8"))?.toRequestBody(
            jsonMediaType
        ) ?: EMPTY_REQUEST
        val url = baseUrl + uri

        val builder  = Request.Builder()
            .removeHeader("User-Agent")
            .addHeader("User-Agent", userAgent)
            .addHeader("Accept-Encoding", "identity")

        if (json != null) {
            builder.addHeader("Content-Type", "${requestBody.contentType()}")
        }

        addCookieHeader(builder)

        return builder
            .url(url)
            .post(requestBody)
    }

    // Points at one of the shared companion clients. It is set on the first getJson or postJson
    // call.
    private var client: OkHttpClient? = null

    // The cache slot is chosen only by whether an interceptor is present.
    fun ensureClient() {
        if (interceptor == null) {
            if (sharedClient == null) {
                sharedClient = buildClient()
            }
            client = sharedClient
        } else {
            if (sharedClientWithInterceptor == null) {
                sharedClientWithInterceptor = buildClient()
            }
            client = sharedClientWithInterceptor
        }
    }

    @Throws(JSONException::class)
    suspend fun getJson(path: String): JSONObject? {
        // A non-2xx reply surfaces as HttpException from await, and a transport failure surfaces
        // as IOException.
        val request = newRequest(path, HttpMethod.GET, null).build()
        if (client == null) {
            ensureClient()
        }

        val call = client!!.newCall(request)

        val json = call.await()

        // Throws JSONException when the body is not a JSON object.
        return JSONObject(json)
    }

    @Throws(JSONException::class)
    suspend fun postJson(path: String, json: JSONObject?): JSONObject? {
        // A null json sends an empty POST body.
        val request = newJsonRequest(path, json?.toString()).build()
        if (client == null) {
            ensureClient()
        }

        val call = client!!.newCall(request)

        val stringJson = call.await()

        return JSONObject(stringJson)
    }

}
