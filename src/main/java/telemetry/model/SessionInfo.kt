/*
 * Declares read-only session fields, including a last-updated value wrapped in LazyValue and an
 * enabled flag that may be null.
 */
package telemetry.model

import app.common.util.LazyValue
import app.podcast.metadata.MetadataModel

interface SessionInfo {
    val id: String
    val metadata: MetadataModel
    val url: String
    val lastUpdated: LazyValue<Long>
    val isEnabled: Boolean?
    val count: Int
    val label: String
}
