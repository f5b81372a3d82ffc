package analytics

import android.app.Activity
import android.content.Intent

/**
 * What brought an activity to the front, read from its intent: a notification (carrying "ncid"),
 * a link (its URL), the launcher, or anything else.
 */
class ActivityTrigger(
    @JvmField val triggerType: String,
    @JvmField val name: String?,
    @JvmField val ncid: String?,
    @JvmField val refUrl: String?
) {
    companion object {
        @JvmStatic
        fun fromActivity(activity: Activity): ActivityTrigger {
            val intent: Intent? = activity.intent
            val name = activity.javaClass.name
            val ncid = intent?.getStringExtra("ncid")
            val url = intent?.dataString
            val type = when {
                ncid != null -> "notification"
                url != null -> "link"
                intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true -> "launcher"
                else -> "other"
            }
            return ActivityTrigger(type, name, ncid, url)
        }
    }
}
