package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import app.estimation.AppPreferences

/**
 * dialogShown lives in memory only and resets when the process restarts. The preference flags
 * persist.
 */
object FavoritesDialogHelper {
    // Whether the prompt has already been shown since the app process started.
    private var dialogShown = false
    private fun showDialog(fragmentManager: FragmentManager) {
        AppWidgetPromoSheet.newInstance().show(fragmentManager, null)
    }

    /**
     * Show dialog to promote app widget
     * @param fragmentManager context to show fragment
     * @param groups associated groups of favorites list
     */
    fun showForGroups(fragmentManager: FragmentManager, groups: List<FavoritesActivity.FavoriteEntry>) {
        // Sums favorites across all groups. An empty groups list gives 0 and shows nothing.
        var estimationCount = 0
        for (group in groups) {
            estimationCount += group.group.count
        }

        // if no favorites inserted, disable this action
        if (estimationCount == 0) {
            return
        }

        // show the prompt only once
        val appPreferences = AppPreferences
        if (appPreferences.haveSeenFavoriteWidgetPrompt) {
            return
        }

        // The persisted flag and dialogShown are set after showing, so showForAccountPrompt skips
        // this process and this prompt never repeats.
        showDialog(fragmentManager)
        appPreferences.haveSeenFavoriteWidgetPrompt = true
        dialogShown = true
    }

    /**
     * Show dialog to prompt app widget for users having not been logged in.
     * @param context context for containing view
     * @param fragmentManager context to show fragment
     */
    fun showForAccountPrompt(context: Context, fragmentManager: FragmentManager) {
        // check if we are logged in
        val manager = AccountManager2.from(context)
        // Only users without an account see this prompt.
        if (manager.isLoggedIn(context)) {
            return
        }

        // show only after the first prompt, and only once
        val appPreferences = AppPreferences
        if (!appPreferences.haveSeenFavoriteWidgetPrompt) {
            return
        }
        if (appPreferences.haveSeenFavoriteWidgetPromptAfterEditFavorite || dialogShown) {
            return
        }
        showDialog(fragmentManager)
        // update prefs
        appPreferences.haveSeenFavoriteWidgetPromptAfterEditFavorite = true
    }
}
