/*
 * Applies user appearance settings to every BaseActivity as it is created. The theme is chosen
 * from the font-size setting, and the status bar color comes from a settings value. Other
 * activities and all other lifecycle events are left untouched.
 */
package app.bus.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import app.base.BaseActivity
import app.resources2.StringIds
import app.settings.SettingsHelper

class ThemeLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * This runs from the activity's onCreate, so the theme is set before the activity's views are
     * normally inflated.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.themedActivity()?.let {
            val settings = SettingsHelper(it)
            // The when has no else branch, so it must cover every AppFontSize value. Adding a new
            // size needs a new case here.
            val theme = when (settings.appFontSize2) {
                SettingsHelper.AppFontSize.Large -> StringIds.themeLarge
                SettingsHelper.AppFontSize.Huge -> StringIds.themeHuge
                SettingsHelper.AppFontSize.Normal -> StringIds.themeNormal
            }
            it.setTheme(theme)
            it.window.apply {
                // The status bar color only takes effect when this flag is set on the window.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = settings.appColorDark2
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}

    /**
     * Returns null for activities that are not a BaseActivity, and those skip theming.
     */
    private fun Activity.themedActivity(): BaseActivity? {
        return this as? BaseActivity
    }
}
