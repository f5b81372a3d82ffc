/*
 * Declares the dashboard's navigation targets, one method per screen. Callers depend on this
 * interface, and ActivityNavigator supplies the Android implementation.
 */
package app.dashboard

import android.app.Activity
import android.content.Context

/**
 * Navigator interface for dashboard navigation.
 */
interface Navigator {
    fun openTrainSchedule(context: Context)
    fun openHighSpeedRail(context: Context)
    fun openDirections(context: Context)
    fun openMelmeNia(context: Context)
    fun openSettings(context: Context)
    fun openTracker(context: Context)
    fun openFavorites(context: Context)
    fun openMetro(context: Context)
    /**
     * Only this target needs an Activity, along with a title, URL and analytics flag.
     */
    fun openBrowser(activity: Activity, customTitle: String, url: String, analytics: Boolean)
    fun openTrip(context: Context)
    fun openBreakingNews(context: Context)
    fun openBike(context: Context)
    fun openRouteSearch(context: Context)
    fun openNearby(context: Context)
}
