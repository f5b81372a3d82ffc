/*
 * Exposes an EnvelopeResource through one read-only property for implementers to supply.
 */
package telemetry.model

import io.embrace.android.embracesdk.internal.payload.EnvelopeResource

interface ResourceProvider {
    val resource: EnvelopeResource
}
