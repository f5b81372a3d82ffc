/*
 * Opens the reward center page in BrowserActivity with a custom title; JvmStatic lets Java callers
 * invoke it statically.
 */
package app.settings

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity

object RewardCenterLauncher {
    @JvmStatic
    fun openRewardCenter(activity: Activity) {
        BrowserActivity.openCustomTitle(activity, url = "https://rewards.example/member/rewardcenter?tagId=TABBUS")
    }
}
