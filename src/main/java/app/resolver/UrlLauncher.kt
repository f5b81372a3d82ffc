package app.resolver

import android.app.Activity
import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2

/** Starts the screen a resolved URL leads to; throws when no screen takes it. */
object UrlLauncher {
    fun launch(page: UrlResolver.AccountPage, activity: Activity) {
        val intent = AccountManager2.getInstance(activity).getDefaultAccountIntent(activity)
            ?: throw IllegalStateException("no signed-in account")
        activity.startActivity(intent)
    }

    fun launch(target: Intent, activity: Activity) {
        activity.startActivity(target)
    }
}
