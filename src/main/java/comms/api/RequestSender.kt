/*
 * Internal contract for queuing an ApiRequest, either alone or with a body written by a lambda run
 * on an OutputStream.
 */
package comms.api

import io.embrace.android.embracesdk.internal.comms.api.ApiRequest
import java.io.OutputStream

internal interface RequestSender {

    fun enqueue(request: ApiRequest): AccountBroadcastReceiver

    fun enqueueWithStream(
        request: ApiRequest,
        write: OutputStream.() -> Unit
    ): AccountBroadcastReceiver
}
