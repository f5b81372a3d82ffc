package app.util3

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity

/** Opens [url] in the app's browser screen. */
fun openUrl(activity: Activity, url: String) {
    BrowserActivity.openCustomTitle(activity, url = url)
}
