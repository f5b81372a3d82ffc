package app.util3

import android.app.Activity
import android.content.Context
import android.content.Intent

object ActivityStarter {
    /**
     * A context that is not an activity has no task to start into, so the intent gets a new one.
     */
    fun start(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
