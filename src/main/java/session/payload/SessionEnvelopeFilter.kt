package session.payload

import app.session.envelope.PayloadComponentFilter
import io.embrace.android.embracesdk.internal.payload.Envelope
import io.embrace.android.embracesdk.internal.payload.EnvelopeMetadata
import io.embrace.android.embracesdk.internal.payload.SessionPayload

/**
 * Class that filters data fields contained in [Envelope].
 *
 * @param envelope The [Envelope] used for initial data
 * @param components A set of component identifiers such as "ur_per"
 */
class SessionEnvelopeFilter(
  private val envelope: Envelope<SessionPayload>,
  private val components: Set<String>
) {

  /**
   * Filtered data from [Envelope].
   */
  val filteredEnvelope: Envelope<SessionPayload>
    get() = envelope.copy(
      metadata = EnvelopeMetadataFilter(
        envelope.e() ?: EnvelopeMetadata(), components
      ).filteredMetadata,
      data = envelope.d().copy(
        spans = PayloadComponentFilter(
          envelope.d().d(),
          components
        ).filter()
      )
    )
}
