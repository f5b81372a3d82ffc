/*
 * Opens the screens reachable from a favorite route (route map, route detail, favorite sorting,
 * in-app browser) from a search activity that is held only weakly. Each public show method hands a
 * stateless companion function to runWithActivity, which runs it only while the activity is still
 * reachable. After clearActivityRef, or once the activity has been garbage collected, every show
 * call silently does nothing.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import android.content.Intent
import app.bus.api.BusUrls
import app.model.FavoriteRoute
import app.model.Route
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import java.lang.ref.WeakReference

class FavoriteRouteNavigator(activity: RouteSearchComposeActivity) {
  /**
   * Weak so the navigator does not keep a destroyed activity in memory; the activity is looked up
   * again on each navigation call.
   */
  private val activityRef: WeakReference<RouteSearchComposeActivity> =
      WeakReference<RouteSearchComposeActivity>(activity)

  fun showRouteMap(favoriteRoute: FavoriteRoute) {
    runWithActivity({ activity -> openRouteMap(favoriteRoute, activity) })
  }

  fun showRouteDetail(favoriteRoute: FavoriteRoute) {
    runWithActivity({ activity -> openRouteDetail(favoriteRoute, activity) })
  }

  fun showFavoriteSort(count: Int) {
    runWithActivity({ activity -> openFavoriteSort(count, activity) })
  }

  fun showBrowser(favoriteRoute: FavoriteRoute) {
    runWithActivity({ activity -> openBrowserPage(favoriteRoute, activity) })
  }

  fun clearActivityRef() {
    activityRef.clear()
  }

  /**
   * Reads the reference once and passes that strong local to the block, so the activity cannot be
   * collected partway through a single navigation.
   */
  private fun runWithActivity(
      block: (RouteSearchComposeActivity) -> kotlin.Unit
  ) {
    val activity = activityRef.get()
    if (activity != null) {
      block(activity)
    }
  }

  companion object {
    private fun openRouteMap(favoriteRoute: FavoriteRoute, activity: RouteSearchComposeActivity) {
      val route = favoriteRoute.route
      RouteMapActivity.launchForRoute(activity, route.routeKey)
    }

    private fun openRouteDetail(favoriteRoute: FavoriteRoute, activity: RouteSearchComposeActivity) {
      val route: Route = favoriteRoute.route
      RouteActivityV2.startForRoute(activity, route)
    }

    /**
     * The count reaches the sort screen only through the intent extras built by createArguments.
     */
    private fun openFavoriteSort(count: Int, activity: RouteSearchComposeActivity) {
      val intent = Intent(activity, FavoriteRouteSortActivity::class.java)
      intent.putExtras(FavoriteRouteSortActivity.createArguments(count))
      activity.startActivity(intent)
    }

    private fun openBrowserPage(favoriteRoute: FavoriteRoute, activity: RouteSearchComposeActivity) {
      val route = favoriteRoute.route
      // The page address is built from the route key alone; the route name plays no part.
      val url = BusUrls.routeInfoUrl(route.routeKey)
      BrowserActivity.openCustomTitle(activity, url = url)
    }
  }
}
