/*
 * Defines a session uploader that also gets SessionListener callbacks and can flush, stop or send
 * one session.
 */
package session

import listeners.SessionListener
import io.embrace.android.embracesdk.internal.payload.Envelope
import io.embrace.android.embracesdk.internal.payload.SessionPayload
import telemetry.model.SessionInfo
import records.SessionRecord

interface SessionUploader : SessionListener {
    fun flush()

    fun stop()

    /**
     * The optional function builds the upload envelope from the record, a Long and the session
     * info.
     */
    fun sendSession(
        sessionInfo: SessionInfo?,
        sessionPayload: SessionRecord?,
        payloadEnvelopeProvider: ((SessionRecord?, Long?, SessionInfo?) -> Envelope<SessionPayload?>?)?,
    )
}
