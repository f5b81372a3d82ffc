/*
 * Routes intents whose extras are typed as announcements to the activity's notification page or
 * push handling, and passes every other intent down the handler chain. The companion checks let
 * other code test an intent without handling it.
 */
package app.settings

import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class AnnouncementIntentHandler(next: DeepLinkHandler?) : DeepLinkHandler(next) {
    override fun handle(intent: Intent, activity: MainActivity) {
        val extras = intent.extras
        // A missing extras bundle and a "type" other than "announcement" both fall through to the
        // next handler.
        if (extras == null || !isAnnouncement(intent)) {
            // No announcement message - try next handler
            dispatchToNext(intent, activity)
        } else {
            val url = extras.getString("url")

            if (url.isNullOrEmpty()) {
                // Announcements without a URL go to the activity's push notification handling.
                activity.onPushNotification(extras)
            } else {
                activity.displayNotificationPage(extras, url)
            }
        }
    }

    companion object {
        /**
         * True only for announcements with a non-empty "url" extra, the same case that handle
         * sends to displayNotificationPage.
         */
        fun hasAnnouncementUrl(intent: Intent): Boolean {
            if (isAnnouncement(intent)) {
                val extras = intent.extras
                if (extras != null) {
                    val url = extras.getString("url")
                    if (url != null && url.isNotEmpty()) {
                        return true
                    }
                }
            }
            return false
        }

        fun isAnnouncement(intent: Intent): Boolean {
            val extras = intent.extras
            return extras != null && "announcement" == extras.getString("type")
        }
    }
}
