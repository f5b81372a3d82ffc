/*
 * Fills a NotificationCompat builder from a NotificationContent: text content sets a plain title
 * and body, while media content uses a messaging style.
 */
package app.debug

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import notify.content.NotificationContent

fun NotificationCompat.Builder.applyMessageToBuilder(
    message: NotificationContent
) {
    when (message) {
        is NotificationContent.TextContent -> {
            setContentTitle(message.title)
            setContentText(message.subtitle)
        }
        is NotificationContent.MediaContent -> {
            setContentTitle(message.title)
            // The style's user is replyUserName. The single message comes from a sender named
            // after the title, has the subtitle as its text and is stamped with the current time.
            setStyle(
                NotificationCompat.MessagingStyle(
                    Person.Builder().setName(message.replyUserName).build()
                ).addMessage(
                    NotificationCompat.MessagingStyle.Message(
                        message.subtitle,
                        System.currentTimeMillis(),
                        Person.Builder().setName(message.title).setIcon(
                            if (message.bitmap != null)
                                IconCompat.createWithBitmap(message.bitmap)
                            else
                                null
                        ).build()
                    )
                )
            )
        }
    }
}
