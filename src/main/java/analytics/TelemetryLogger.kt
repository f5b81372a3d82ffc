package analytics

import analytics.NativeAnalytics.TelemetryEventType
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import app.logging.AppLogger
import app.util2.SharedExecutor
import java.util.ConcurrentModificationException
import java.util.Random
import java.util.concurrent.Executor
import org.json.JSONException
import org.json.JSONObject

/**
 * Single eagerly created instance; the private constructor keeps callers on getInstance. Enable
 * and sampling checks run on the caller's thread, while events are built and sent on the shared
 * executor.
 */
class TelemetryLogger private constructor() {

    /** Network type names reported in telemetry events */
    object NetworkTypes {
        /**
         * Reported whenever the context, service or network info is absent, or the network is not
         * connected.
         */
        const val unknown = "unknown"
        const val wifi = "wifi"
        const val wwan = "wwan"
    }

    /**
     * The send helpers take the instance as its and run on the executor thread, after the caller
     * has already passed shouldRecord.
     */
    companion object {
        //Telemetry version
        const val VERSION = "9.4.3"

        //Returns the shared TelemetryLogger instance
        fun getInstance() = instance

        //Shared instance
        private val instance = TelemetryLogger()

        /** The device's Android id; "" without a context. */
        @JvmStatic
        fun getDeviceId(context: Context?): String =
            context?.let { android.provider.Settings.Secure.getString(it.contentResolver, android.provider.Settings.Secure.ANDROID_ID) } ?: ""

        /**
         * Send a duration event
         *
         * @param eventName name of the event
         * @param duration duration of the event
         * @param networkType The active network type
         * @param customParams The custom parameter map
         * @param ignoreSampling boolean value to ignore randomized sampling
         */
        private fun sendDurationEvent(
            its: TelemetryLogger,
            eventName: String,
            duration: Long,
            networkType: String,
            customParams: Map<String, String>?,
            ignoreSampling: Boolean
        ) {
            val logParams = JSONObject()
            its.putParam(logParams, "ver", VERSION)
            its.putParam(logParams, "name", eventName)
            // Numeric values are stored as strings, so a 1500 ms duration appears as "dur":"1500".
            its.putParam(logParams, "dur", duration.toString())
            its.putParam(logParams, "nwt", networkType)
            // Custom keys get a "c-" prefix so they can never replace fixed keys such as "name" or
            // "ver".
            customParams?.entries?.forEach {
                val key = it.key
                val value = it.value
                its.putParam(logParams, "c-$key", value)
            }
            // Dispatch comes before the debug log so the logged JSON includes any ignore-sampling
            // flag it adds.
            its.dispatch(ignoreSampling, TelemetryEventType.YSNTelemetryEventTypeTimeable, logParams)
            val logParamsJson = logParams.toString()
            its.log(logParamsJson, Log.DEBUG)
        }

        /**
         * Send a single event
         *
         * @param eventName name of the event
         * @param customParams The custom parameter map
         */
        private fun sendEvent(its: TelemetryLogger, eventName: String, customParams: Map<String, String>?) {
            val logParams = JSONObject()
            its.putParam(logParams, "ver", VERSION)
            its.putParam(logParams, "name", eventName)
            customParams?.entries?.forEach {
                val key = it.key
                val value = it.value
                its.putParam(logParams, "c-$key", value)
            }
            // Always flagged as ignoring sampling, so every event sent this way carries
            // "c-ignore_sampling".
            its.dispatch(true /* ignore sampling */, TelemetryEventType.YSNTelemetryEventTypeTimeable, logParams)
            val logParamsJson = logParams.toString()
            its.log(logParamsJson, Log.DEBUG)
        }



        /**
         * Send a Network Comm Detail event.
         *
         * @param requestId The request identifier.
         * @param name The name that identifies the request.
         * @param startInMillis The start time of the network request.
         * @param durationMs The time duration
         * @param url The server endpoint that was contacted for this network request.
         * @param bytesReceived The amount of data that was received from the server.
         * @param httpStatus The http status code of the response from the server.
         * @param retries The number of times a request was attempted.
         * @param networkTypeName The active network type
         * @param sslTime ssl time of the request
         * @param dnsTime dns time of the request
         * @param connectTime connection time of the request
         * @param uploadTime upload time of the request
         * @param serverIp ip address or hostname of the server
         */
        private fun sendNetworkCommDetail(
            its: TelemetryLogger,
            accessToken: String?,
            requestId: String?,
            name: String,
            startInMillis: Long,
            durationMs: Long,
            url: String,
            bytesReceived: Long,
            httpStatus: String,
            retries: Int,
            networkTypeName: String,
            sslTime: Long,
            dnsTime: Long,
            connectTime: Long,
            uploadTime: Long,
            serverIp: String?,
            ignoreSampling: Boolean
        ) {
            val logParams = its.buildNetworkParams(
                accessToken, requestId, name, startInMillis, durationMs,
                url, bytesReceived, httpStatus, retries, networkTypeName, null
            )
            its.putParam(logParams, "ssl", sslTime.toString())
            its.putParam(logParams, "dns", dnsTime.toString())
            its.putParam(logParams, "con", connectTime.toString())
            its.putParam(logParams, "up", uploadTime.toString())
            // "sip" is left out entirely when no server address is given.
            serverIp?.let {
                its.putParam(logParams, "sip", serverIp)
            }
            its.dispatch(ignoreSampling, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, logParams)
            val logParamsJson = logParams.toString()
            its.log(logParamsJson, Log.DEBUG)
        }

        /**
         * Send Network Comm event.
         *
         * @param requestId The request identifier.
         * @param name The name that identifies the request.
         * @param startInMillis The start time of the network request.
         * @param durationMs The time duration
         * @param url The server endpoint that was contacted for this network request.
         * @param bytesReceived The amount of data that was received from the server.
         * @param httpStatus The http status code of the response from the server.
         * @param retries The number of times a request was attempted.
         * @param networkType The active network type
         * @param customParams The custom parameter map
         */
        private fun sendNetworkComm(
            its: TelemetryLogger,
            accessToken: String?,
            requestId: String?,
            name: String,
            startInMillis: Long,
            durationMs: Long,
            url: String,
            bytesReceived: Long,
            httpStatus: String,
            retries: Int,
            networkType: String,
            customParams: Map<String, String>?,
            ignoreSampling: Boolean
        ) {
            val logParams = its.buildNetworkParams(
                accessToken, requestId, name, startInMillis, durationMs,
                url, bytesReceived, httpStatus, retries, networkType, customParams
            )
            its.dispatch(ignoreSampling, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, logParams)
            val logParamsJson = logParams.toString()
            its.log(logParamsJson, Log.DEBUG)
        }

        /**
         * Send App State event.
         *
         * @param requestId The request identifier.
         * @param name The name that identifies the request.
         * @param startInMillis The start time of the network request.
         * @param durationMs The time duration
         * @param url The server endpoint that was contacted for this network request.
         * @param bytesReceived The amount of data that was received from the server.
         * @param httpStatus The http status code of the response from the server.
         * @param retries The number of times a request was attempted.
         * @param networkType The active network type
         * @param customParams The custom parameter map
         * @param foreground Denotes if the app was in the foreground
         */
        private fun sendAppState(
            its: TelemetryLogger,
            accessToken: String?,
            requestId: String?,
            name: String,
            startInMillis: Long,
            durationMs: Long,
            url: String,
            bytesReceived: Long,
            httpStatus: String?,
            retries: Int,
            networkType: String,
            customParams: Map<String, String>?,
            foreground: Boolean,
            ignoreSampling: Boolean
        ) {
            val logParams = its.buildNetworkParams(
                accessToken, requestId, name, startInMillis, durationMs,
                url, bytesReceived, httpStatus, retries, networkType, customParams
            )
            // The added "app_state" key is the only difference from a network comm event.
            its.putParam(logParams, "app_state", if (foreground) "foreground" else "background")
            its.dispatch(ignoreSampling, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, logParams)
            val logParamsJson = logParams.toString()
            its.log(logParamsJson, Log.DEBUG)
        }

        /**
         * Returns "unknown" for a null context or when the connectivity service is unavailable.
         */
        fun getNetworkType(context: Context?): String {
            var result = NetworkTypes.unknown
            (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.let {
                result = getNetworkTypeName(it.activeNetworkInfo)
            }

            return result
        }

        fun getNetworkTypeName(info: NetworkInfo?): String {
            var result = NetworkTypes.unknown
            info?.let {
                // A disconnected network reports "unknown" whatever its type.
                if (it.isConnectedOrConnecting) {
                    result = when (it.type) {
                        ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                        ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                        // WiMAX is grouped under "wwan", while mobile reports its subtype name
                        // instead of a fixed value.
                        ConnectivityManager.TYPE_WIMAX -> "wwan"
                        ConnectivityManager.TYPE_MOBILE -> it.subtypeName
                        ConnectivityManager.TYPE_WIFI -> NetworkTypes.wifi
                        else -> NetworkTypes.unknown
                    }
                }
            }

            return result
        }
    }

    private val client: NativeAnalytics = NativeAnalytics.getInstance()
    private val timers = HashMap<String, Long>()
    private val executor: Executor = SharedExecutor.getInstance()
    /**
     * Seeded from the clock, so sampling decisions differ between runs.
     */
    private val random = Random(System.currentTimeMillis())
    private var enabled = false
    /**
     * While null, only defaultSamplingRate applies, and at 1.0 every event passes sampling.
     */
    private var samplingRates: Map<String, Float>? = null
    private var networkType: String = NetworkTypes.unknown
    private var defaultSamplingRate = 1.0f


    //Method for Put params in TelemetryLogger
    private fun putParam(jsonObject: JSONObject, key: String, value: Any?) {
        try {
            // Android's JSONObject.put removes the key for a null value, so null fields such as
            // httpStatus or networkType are omitted rather than written as null.
            jsonObject.put(key, value)
        } catch (e: JSONException) {
            // A failed put costs only that key; the event is still sent.
            log("Error: ${e.message}", Log.ERROR)
        }
    }

    //Method for Check if TelemetryLogger should be recorded
    private fun shouldRecord(ignoreSampling: Boolean, identifier: String?) = isEnabled() && (ignoreSampling || isSampled(identifier))

    private fun buildNetworkParams(
        accessToken: String?,
        requestId: String?,
        name: String,
        startInMillis: Long,
        durationMs: Long,
        url: String,
        bytesReceived: Long,
        httpStatus: String?,
        retries: Int,
        networkType: String?,
        customParams: Map<String, String>?
    ): JSONObject {
        val logParams = JSONObject()

        // "sid" and "rid" are present only when given.
        accessToken?.let {
            putParam(logParams, "sid", accessToken)
        }

        requestId?.let {
            putParam(logParams, "rid", requestId)
        }

        putParam(logParams, "ver", VERSION)
        putParam(logParams, "name", name)
        putParam(logParams, "stms", startInMillis.toString())
        putParam(logParams, "dur", durationMs.toString())
        putParam(logParams, "url", url)
        putParam(logParams, "bytes_recv", bytesReceived.toString())
        putParam(logParams, "httpstatus", httpStatus)
        putParam(logParams, "retries", retries.toString())
        putParam(logParams, "nwt", networkType)
        customParams?.entries?.forEach {
            val key = it.key
            val value = it.value
            putParam(logParams, "c-$key", value)
        }

        return logParams
    }

    //Marks ignored sampling and hands the event to the analytics client
    private fun dispatch(ignoreSampling: Boolean, type: TelemetryEventType, logParams: JSONObject) {
        if (ignoreSampling) {
            // Added after the custom keys, so it overrides a caller's own "ignore_sampling" entry.
            putParam(logParams, "c-ignore_sampling", true)
        }
        client.logTelemetry2(type, logParams.toString())
    }

    //Decides by sampling rate whether an event is recorded
    @Suppress("KDocMissingDocumentation")
    private fun isSampled(identifier: String?): Boolean {
        // An empty identifier is never sampled; a null one still goes through the rates.
        if (identifier == "") {
            return false
        }

        //A per-identifier rate overrides the default rate
        var rand = defaultSamplingRate
        // A listed identifier with a null rate counts as 0. Rates above 1 always record and
        // negative rates act as 0, but these bounds are checked only when a rate map exists.
        samplingRates?.let {
            if (it.containsKey(identifier)) {
                rand = it[identifier] ?: 0.0f
            }

            if (rand > 1.0f) {
                return true
            } else if (rand < 0.0f) {
                rand = 0.0f
            }
        }

        // nextFloat is in [0,1), so a rate of 0.25 keeps about a quarter: a roll of 0.6 exceeds
        // 0.25 and is skipped. A rate of exactly 1 skips the roll.
        if (rand != 1.0f) {
            val diceRoll = random.nextFloat()
            if (diceRoll > rand) {
                log("Skipping event - dice roll: $diceRoll", Log.DEBUG)
                log("Name: $identifier", Log.DEBUG)
                return false
            }
        }

        return true
    }

    //Copies the custom parameters before they are handed to the executor
    fun copyParams(params: Map<String, String>?): Map<String, String>? {
        var result: Map<String, String>? = null

        // Null, empty and failed copies all give null, and then no custom keys are added.
        if (params != null && params.isNotEmpty()) {
            try {
                // Copied on the caller's thread so later changes to the caller's map cannot reach
                // the queued event.
                result = shallowCopy(params)
            } catch (e: ConcurrentModificationException) {
                // If the map changes during the copy, the event is sent without custom parameters.
                log("Exception while doing shallow copy. ${e.message}", Log.ERROR)
            }
        }

        return result
    }

    fun shallowCopy(source: Map<String, String>): HashMap<String, String> = HashMap(source)

    //Method for init in the TelemetryLogger with context
    fun init(enabled: Boolean, context: Context) {
        // Enabled only when both the resource flag and the argument are true; until then
        // shouldRecord rejects everything.
        this.enabled = context.resources.getBoolean(ResourceIds.telemetryEnabled) && enabled
    }

    //Method for recording Telemetry event
    fun recordEvent(eventName: String, customParams: Map<String, String>?) {
        // Unlike the other record methods, this does not consult shouldRecord;
        // recordEventIfSampled is the gated entry.
        val customParamsCopy = copyParams(customParams)
        executor.execute { sendEvent(this@TelemetryLogger, eventName, customParamsCopy) }
    }

    //Whether telemetry recording is enabled
    fun isEnabled() = enabled

    //Method logging of the TelemetryLogger
    fun log(message: String, level: Int) {
        // Log.DEBUG is 3, so messages are written only when AppLogger's level is debug or lower.
        if (AppLogger.logLevel > 3) {
            return
        }

        val tag = "Telemetry"
            // Levels other than DEBUG, WARN and ERROR, such as INFO, are dropped.
            when (level) {
                Log.DEBUG -> AppLogger.debug(tag, message)
                Log.WARN -> AppLogger.warn(tag, message)
                Log.ERROR -> AppLogger.error(tag, message)
            }
    }

    //Method for recording a duration event if it is sampled
    @Suppress("unused")
    fun recordDurationEvent(
        ignoreSampling: Boolean,
        eventName: String,
        duration: Long,
        networkType: String,
        customParams: Map<String, String>?
    ) {
        // Sampled by event name, whereas the network methods sample by url.
        if (shouldRecord(ignoreSampling, eventName)) {
            val customParamsCopy = copyParams(customParams)
            executor.execute { sendDurationEvent(this, eventName, duration, networkType, customParamsCopy, ignoreSampling) }
        }
    }

    //Method for recording Telemetry event if they are sampled
    fun recordEventIfSampled(ignoreSampling: Boolean, eventName: String, customParams: Map<String, String>?) {
        // The sampling decision is made once here; recordEvent then sends with the ignore-sampling
        // flag set.
        if (shouldRecord(ignoreSampling, eventName)) {
            recordEvent(eventName, customParams)
        }
    }

    //Method for record network communication detail information if the request is valid based on sampling
    @SuppressLint("Range")
    fun recordNetworkCommDetail(
        ignoreSampling: Boolean,
        accessToken: String?,
        requestId: String?,
        name: String,
        startInMillis: Long,
        durationMs: Long,
        url: String,
        bytesReceived: Long,
        bytesSent: Long,
        httpStatus: String,
        retries: Int,
        networkTypeName: String,
        sslTime: Long,
        dnsTime: Long,
        connectTime: Long,
        serverIp: String?
    ) {
        // Sampled by url, so all requests to one endpoint share one rate.
        if (shouldRecord(ignoreSampling, url)) {
            val task = Runnable {
                sendNetworkCommDetail(this,
                    accessToken, requestId, name, startInMillis, durationMs, url,
                    bytesReceived, httpStatus, retries, networkTypeName, sslTime,
                    dnsTime, connectTime, 0L, serverIp, ignoreSampling)
            }

            executor.execute(task)
        }
    }

    //Method for record network communication if the request is valid based on sampling
    @SuppressLint("Range")
    fun recordNetworkComm(
        ignoreSampling: Boolean,
        accessToken: String?,
        requestId: String?,
        name: String,
        startInMillis: Long,
        durationMs: Long,
        url: String,
        bytesReceived: Long,
        httpStatus: String,
        retries: Int,
        networkType: String,
        customParams: Map<String, String>?
    ) {
        if (shouldRecord(ignoreSampling, url)) {
            val customParamsCopy = copyParams(customParams)
            val task = Runnable {
                sendNetworkComm(this,
                    accessToken, requestId, name, startInMillis, durationMs, url,
                    bytesReceived, httpStatus, retries, networkType, customParamsCopy, ignoreSampling)
            }

            executor.execute(task)
        }
    }

    //Method for record app state if the request is valid based on sampling
    @SuppressLint("Range")
    fun recordAppState(
        ignoreSampling: Boolean,
        accessToken: String?,
        requestId: String?,
        name: String,
        startInMillis: Long,
        durationMs: Long,
        url: String,
        bytesReceived: Long,
        httpStatus: String?,
        retries: Int,
        networkType: String,
        foreground: Boolean,
        customParams: Map<String, String>?
    ) {
        if (shouldRecord(ignoreSampling, url)) {
            val customParamsCopy = copyParams(customParams)
            val task = Runnable {
                sendAppState(this,
                    accessToken, requestId, name, startInMillis, durationMs, url,
                    bytesReceived, httpStatus, retries, networkType, customParamsCopy, foreground, ignoreSampling)
            }

            executor.execute(task)
        }
    }
}
