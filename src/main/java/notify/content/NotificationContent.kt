/*
 * Models notification payloads as a closed set: plain text with a subtitle, or media that adds
 * reply-user and sender names and an optional bitmap. Both share a nullable title.
 */
package notify.content

import android.graphics.Bitmap

sealed class NotificationContent {
    abstract val title: String?

    class TextContent(
        override val title: String?,
        val subtitle: String?,
    ): NotificationContent()

    class MediaContent(
        override val title: String?,
        val subtitle: String?,
        val replyUserName: String,
        val senderName: String,
        val bitmap: Bitmap?,
    ): NotificationContent()
}
