package session.payload

import io.embrace.android.embracesdk.internal.payload.EnvelopeMetadata

/**
 * Class that filters data fields contained in [EnvelopeMetadata].
 *
 * @param metadata The [EnvelopeMetadata]
 * @param enabledComponents A set of component identifiers such as "ur_per"
 */
class EnvelopeMetadataFilter(
  private val metadata: EnvelopeMetadata,
  private val enabledComponents: Set<String>
) {

  private val isUserRatingEnabled: Boolean
    get() = enabledComponents.contains("ur_per")

  val filteredMetadata: EnvelopeMetadata
    get() {
      // The user rating is kept only when "ur_per" is enabled. Otherwise a copy without it is
      // returned and the original metadata is left unchanged.
      if (!isUserRatingEnabled) {
        return metadata.copy(userRating = null)
      } else {
        return metadata
      }
    }
}
