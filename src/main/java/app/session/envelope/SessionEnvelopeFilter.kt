/*
 * Decides whether a session envelope is sent whole or stripped by a sanitizer that uses the
 * configured session components.
 */
package app.session.envelope

import config.ConfigService
import io.embrace.android.embracesdk.internal.payload.Envelope
import io.embrace.android.embracesdk.internal.payload.SessionPayload
import logs.LogService
import sanitize.SessionPayloadSanitizer
import ui.error.ErrorLogger

/**
 * Filters a SessionEnvelope according to the configured rules
 */
internal class SessionEnvelopeFilter(
    private val configService: ConfigService,
    private val logService: LogService,
    private val logger: ErrorLogger
) : EnvelopeFilter {

    /**
     * Have any logs been produced, that are allowed to be synced?
     */
    private fun hasLogs() =
        logService.getLogCount() > 0 && configService.sessionBehavior.isLogSyncEnabled()

    override fun filter(skipFilter: Boolean, envelope: Envelope<SessionPayload>): Envelope<SessionPayload> {
        val rules = configService.sessionBehavior.getSessionComponents()

        // The checks run in order, and any match returns the envelope unchanged. The envelope is
        // sanitized only when rules exist, gating is on, no syncable logs exist and skipFilter is
        // false. For example, three logs with log sync enabled keep the full envelope.
        return when {
            rules == null -> envelope
            !configService.sessionBehavior.isGatingFeatureEnabled() -> envelope
            hasLogs() -> envelope
            else -> {
                if (skipFilter) {
                    envelope
                } else {
                    SessionPayloadSanitizer(envelope, rules).sanitize()
                }
            }
        }
    }
}
