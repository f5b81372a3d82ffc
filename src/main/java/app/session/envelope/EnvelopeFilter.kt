/*
 * Contract for turning a session envelope into the one to send, with an option to bypass
 * filtering.
 */
package app.session.envelope

import io.embrace.android.embracesdk.internal.payload.Envelope
import io.embrace.android.embracesdk.internal.payload.SessionPayload

internal interface EnvelopeFilter {
    fun filter(skipFilter: Boolean, envelope: Envelope<SessionPayload>): Envelope<SessionPayload>
}
