/*
 * Maps each dashboard destination in Navigator onto an Android Activity screen. Most methods build
 * an explicit Intent for the target class and hand it to launchActivity, imported here as launch.
 * Others take the Intent from the screen's own createIntent factory, or skip launch and call that
 * screen's start or openCustomTitle helper. The class holds no state, so its methods can be called
 * in any order and on any instance.
 */
package app.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.melmenia.MelmeNiaActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity
import com.quatador.mobile.client.android.abu.bus.railway.HighSpeedRailActivity
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.client.android.abu.bus.tracker.compose.TrackerActivity
import com.quatador.mobile.client.android.abu.bus.trip.TripActivity
import com.quatador.mobile.client.android.abu.bus.breakingnews.BreakingNewsActivity
import com.quatador.mobile.client.android.transit.bus.bike.BikeActivity
import com.quatador.mobile.client.android.transit.bus.metro.MetroActivity
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchComposeActivity
import app.util3.launchActivity as launch

/**
 * Implementation of Navigator using standard Android Activities.
 */
class ActivityNavigator : Navigator {
    
    override fun openTrainSchedule(context: Context) {
        // The explicit Intent names only the target class, and no extras are put on it here.
        context.launch(Intent(context, TrainScheduleHomeActivity::class.java))
    }

    override fun openHighSpeedRail(context: Context) {
        // Delegates to the screen's own start helper and passes null for both of its extra
        // arguments.
        HighSpeedRailActivity.start(context, null, null)
    }

    override fun openDirections(context: Context) {
        context.launch(Intent(context, DirectionsActivity::class.java))
    }

    override fun openMelmeNia(context: Context) {
        context.launch(Intent(context, MelmeNiaActivity::class.java))
    }

    override fun openSettings(context: Context) {
        // The Intent comes from the screen's createIntent factory instead of being built here, so
        // that class decides how the Intent is built.
        context.launch(SettingsActivity.createIntent(context))
    }

    override fun openTracker(context: Context) {
        context.launch(TrackerActivity.createIntent(context))
    }

    override fun openFavorites(context: Context) {
        context.launch(Intent(context, FavoritesActivity::class.java))
    }

    override fun openMetro(context: Context) {
        context.launch(Intent(context, MetroActivity::class.java))
    }

    /**
     * Needs an Activity rather than a Context because the openCustomTitle helper takes one. All
     * four arguments are forwarded unchanged.
     */
    override fun openBrowser(activity: Activity, customTitle: String, url: String, analytics: Boolean) {
        BrowserActivity.openCustomTitle(activity, customTitle, url, analytics)
    }

    override fun openTrip(context: Context) {
        context.launch(TripActivity.createIntent(context))
    }

    override fun openBreakingNews(context: Context) {
        context.launch(Intent(context, BreakingNewsActivity::class.java))
    }

    override fun openBike(context: Context) {
        // Opens through BikeActivity.start rather than launch, so that helper alone decides how
        // the screen starts.
        BikeActivity.start(context)
    }

    override fun openRouteSearch(context: Context) {
        context.launch(Intent(context, RouteSearchComposeActivity::class.java))
    }

    override fun openNearby(context: Context) {
        context.launch(Intent(context, NearbyActivity::class.java))
    }
}
