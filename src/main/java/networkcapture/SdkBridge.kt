/*
 * Lists what capture code needs from the SDK: identity, clock and state values, error logging,
 * request recording, and per-URL decisions on capturing bodies.
 */
package networkcapture

import io.embrace.android.embracesdk.network.EmbraceNetworkRequest

interface SdkBridge {

    val sdkVersion: String

    val appId: String

    val sdkCurrentTime: Long

    val isStarted: Boolean

    val isNetworkSpanForwardingEnabled: Boolean

    fun logInternalError(throwable: Throwable?)

    fun recordNetworkRequest(request: EmbraceNetworkRequest)

    fun shouldCaptureNetworkBody(url: String, method: String): Boolean
}
