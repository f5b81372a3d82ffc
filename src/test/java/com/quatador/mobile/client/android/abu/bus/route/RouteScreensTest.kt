/*
 * Robolectric tests that drive the route, map, favourite-sort, bus-tracking, stop-map, trip and
 * promote screens against the stub transit server. Most tests start a screen from a bare parent
 * activity and take the intent Robolectric recorded. They build the target activity from that
 * intent, then poll with waitFor until server data appears before asserting. Map screens receive a
 * MapStandIn, and tests inspect its recorded calls (method plus arguments) instead of drawing.
 * Favourites are written and read back through FavoriteRouteService, and several tests end with
 * idleFrames so queued main-looper work runs before the next test.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.bus.trip.TripViewModel
import app.dashboard.ActivityNavigator
import app.favorites.route.FavoriteRouteService
import app.resources2.ViewIds
import app.routemap.RouteMapViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.bus.BusTrackActivity
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.RouteSortAdapter
import com.quatador.mobile.client.android.abu.bus.search.ui.FavoriteRouteNavigator
import com.quatador.mobile.client.android.abu.bus.stopmap.StopMapActivity
import com.quatador.mobile.client.android.abu.bus.trip.TripActivity
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchComposeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.R
import stubs.MapStandIn
import stubs.StubServers.waitFor
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class RouteScreensTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }

    /**
     * Robolectric gives each test a fresh application, so the binding is repeated before every
     * test rather than once per class.
     */
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * A plain, fully set-up Activity used only as a launcher, so its started intents can be read
     * back from its shadow.
     */
    private fun parent() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Pops the next intent `from` started, checks it targets `type` by class name, and builds that
     * activity with the intent through setup. Each call consumes one recorded intent, so calls
     * must follow the order the screens were started in.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Opens RouteActivityV2 through its start helper and returns only once the action bar title
     * equals `name`, which the tests take as the route having loaded. Defaults give route key
     * 10307 named "307".
     */
    private fun routeScreen(key: Int = 10307, name: String = "307"): RouteActivityV2 {
        val parent = parent()
        RouteActivityV2.start(parent, key, name)
        val route = next(parent, RouteActivityV2::class.java)
        waitFor("route") { route.supportActionBar?.title == name }
        return route
    }

    /**
     * Advances the main looper by one second of fake time, so posted and delayed work (layout,
     * animation frames) runs now instead of leaking into the next test.
     */
    private fun idleFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun routeMapDrawsEachPathOfTheServersRouteAndItsStops() {
        val route = routeScreen()
        shadowOf(route).clickMenuItem(R.id.menu_route_map)
        val screen = next(route, RouteMapActivity::class.java)
        val map = MapStandIn(LatLng(25.03, 121.49), 16f)
        screen.onMapReady(map.map)
        waitFor("path lines") { map.count("addPolyline") == 2 }

        // Titles of every addMarker call's MarkerOptions argument, in call order. The first joins
        // the path heading and the first stop name with a newline, and five markers are drawn in
        // all.
        val markers = map.calls.filter { it.first.name == "addMarker" }.map { (it.second[0] as MarkerOptions).title }
        assertEquals("307", screen.supportActionBar?.title)
        assertEquals("To Zhuangjing", screen.findViewById<TextView>(ViewIds.pathText).text)
        assertEquals("To Zhuangjing\nBanqiao Station", markers.first())
        assertEquals(5, markers.size)
        // The view model must hold the same two paths that were drawn on the map.
        assertEquals(2, ViewModelProvider(screen)[RouteMapViewModel::class.java].routeInfo.value!!.pathList.size)
    }

    @Test
    fun routeInfoOpensTheServersPageInTheBrowser() {
        val route = routeScreen()
        shadowOf(route).clickMenuItem(R.id.menu_route_info)
        // peekNextStartedActivity reads the intent without consuming it, so next() below can still
        // pop it and build the browser screen.
        val intent = shadowOf(route).peekNextStartedActivity()
        val browser = next(route, BrowserActivity::class.java)

        assertTrue(intent.getStringExtra("bundle_key_url")!!.startsWith(TransitServer.url + "bustracker/routeinfo/10307"))
        // The page counts as loaded in a WebView if any direct child of the root view of the
        // fragment tagged "webview_fragment" is a WebView.
        assertTrue(browser.supportFragmentManager.findFragmentByTag("webview_fragment")!!.view!!.let { it as android.view.ViewGroup }.let { g -> (0 until g.childCount).any { g.getChildAt(it) is WebView } })
    }

    @Test
    fun theSortScreenOfAFavouriteGroupListsItsRoutesAndSavesTheirNewOrder() {
        // Each route is favourited from its own route screen. The wait polls the service until the
        // key appears, because the menu click does not store the route at once.
        for ((key, name) in listOf(10307 to "307", 10262 to "262")) {
            val route = routeScreen(key, name)
            shadowOf(route).clickMenuItem(R.id.menu_favorite)
            waitFor("favourite $key") { FavoriteRouteService.getAllRoutes().any { it.routeKey == key } }
        }
        // The group holding route 10307 is used; `before` keeps its route names in stored order,
        // which may include routes favourited before this test.
        val group = FavoriteRouteService.getGroups().value!!.data.first { g -> g.routes.any { it.routeKey == 10307 } }
        val before = group.routes.map { it.routeName }

        // A search activity serves as the launcher that FavoriteRouteNavigator starts the sort
        // screen from.
        val search = Robolectric.buildActivity(RouteSearchComposeActivity::class.java).setup().get()
        FavoriteRouteNavigator(search).showFavoriteSort(group.id!!)
        val sort = next(search, FavoriteRouteSortActivity::class.java)
        val rows = sort.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The adapter is attached only after the group's routes load, so the test waits for it
        // before casting.
        waitFor("rows") { rows.adapter != null }
        val adapter = rows.adapter as RouteSortAdapter

        assertEquals(sort.getString(R.string.favoriteRouteSortTitle), sort.supportActionBar?.title)
        assertEquals(before, adapter.items.map { it.title })
        // Layout must run before the last row's drag handle has a measured height.
        idleFrames()
        assertTrue(rows.getChildAt(rows.childCount - 1).findViewById<View>(ViewIds.dragHandle).height > 0)
        // Moves the last row to the top: with rows [A, B, C], moveItem(2, 0) gives [C, A, B],
        // which is the order the saved group must have.
        adapter.moveItem(before.size - 1, 0)
        shadowOf(sort).clickMenuItem(ViewIds.actionSave)
        // Saving finishes the sort screen, so isFinishing marks the point where the new order has
        // been written.
        waitFor("saved") { sort.isFinishing }
        val saved = FavoriteRouteService.getGroups().value!!.data.first { it.id == group.id }.routes.map { it.routeName }
        assertEquals(listOf(before.last()) + before.dropLast(1), saved)
        idleFrames()
    }

    @Test
    fun draggingARowUpPutsItAtTheDropSlotAndKeepsTheOthersInOrder() {
        val rows = listOf("307", "262", "910").mapIndexed { i, name -> object : app.garladex.ui.RouteItem {
            override val id = i; override val title = name; override val subtitle = "" } }
        val adapter = RouteSortAdapter(rows, 0, null)
        // Moving index 2 to 0 puts "910" first and shifts "307" and "262" down one place without
        // reordering them.
        adapter.moveItem(2, 0)
        assertEquals(listOf("910", "307", "262"), adapter.items.map { it.title })
    }

    @Test
    fun busTrackingFollowsTheServersBusAlongItsPath() {
        // Location permissions are granted before the tracking screen starts. The controller is
        // kept so the screen can be paused at the end.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val parent = parent()
        BusTrackActivity.start(parent, "307", "KKA-0102")
        val controller = Robolectric.buildActivity(BusTrackActivity::class.java, shadowOf(parent).nextStartedActivity).setup()
        val screen = controller.get()
        val map = MapStandIn(LatLng(25.0478, 121.517), 15f)
        screen.onMapReady(map.map)
        val text = screen.findViewById<TextView>(ViewIds.routeTextView)
        // The route text stays empty until the bus has been placed on a path, so non-empty text is
        // the readiness signal.
        waitFor("bus on its path") { text.text.isNotEmpty() }

        assertEquals("307 - To Zhuangjing", text.text.toString())
        assertTrue(text.isShown)
        assertEquals(5, screen.findViewById<RecyclerView>(ViewIds.recyclerView).adapter!!.itemCount)
        assertTrue(map.count("addMarker") >= 1)
        controller.pause()
    }

    @Test
    fun busTrackingMarksEachStopOfThePathOnce() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val parent = parent()
        BusTrackActivity.start(parent, "307", "KKA-0102")
        // Unlike the test above, the screen is only created before the map is attached, and is
        // started and resumed afterwards. This checks stop marking when the map is ready before
        // the screen runs.
        val controller = Robolectric.buildActivity(BusTrackActivity::class.java, shadowOf(parent).nextStartedActivity).create()
        val map = MapStandIn(LatLng(25.0478, 121.517), 15f)
        controller.get().onMapReady(map.map)
        controller.start().resume().visible()
        val text = controller.get().findViewById<TextView>(ViewIds.routeTextView)
        waitFor("bus on its path") { text.text.isNotEmpty() }

        // Stop markers are the addMarker calls with no title. Subtracting the markers removed
        // since means redrawn stops are not counted twice: ten added and five removed still gives
        // the five stops.
        val stopMarkers = map.calls.count { it.first.name == "addMarker" && (it.second[0] as MarkerOptions).title == null }
        assertEquals(5, stopMarkers - map.removedMarkers())
        controller.pause()
    }

    @Test
    fun stopMapMarksTheDatabasesStopsInView() {
        val parent = parent()
        parent.startActivity(Intent(parent, StopMapActivity::class.java))
        val screen = next(parent, StopMapActivity::class.java)
        val map = MapStandIn(LatLng(25.0478, 121.517), 17f)
        screen.onMapReady(map.map)
        // Firing the camera-idle listener the screen registered stands in for the map settling,
        // and is what makes the screen load the stops in view.
        map.fire("setOnCameraIdleListener")
        waitFor("stop markers") { map.count("addMarker") > 0 }

        // Collected as a set, so a stop marked more than once still yields one title.
        val titles = map.calls.filter { it.first.name == "addMarker" }.map { (it.second[0] as MarkerOptions).title }.toSet()
        assertEquals(setOf("Taipei Main Station"), titles)
    }

    @Test
    fun tripListsTheServersRegionsAndTheirRoutes() {
        val parent = parent()
        ActivityNavigator().openTrip(parent)
        val screen = next(parent, TripActivity::class.java)
        // `region` holds a Result; getOrThrow turns a failed load into the test's error instead of
        // an empty list.
        val region = ViewModelProvider(screen)[TripViewModel::class.java].region
        waitFor("regions") { region.value != null }

        val regions = region.value!!.getOrThrow()
        assertEquals(listOf("北部", "河濱"), regions.map { it.name })
        assertEquals(listOf(10307, 20910), regions[0].lines.map { it.routeKey })
        idleFrames()
    }

    @Test
    fun promoteStaysOpenOnlyWithATitleAndADescription() {
        val parent = parent()
        // Only the second argument differs between the two starts: with a non-empty description
        // the screen stays open, and with an empty one it finishes as soon as it is set up.
        PromoteActivity.start(parent, "Join", "Plant a tree", "Go", "Later", "")
        assertFalse(next(parent, PromoteActivity::class.java).isFinishing)
        PromoteActivity.start(parent, "Join", "", "Go", "Later", "")
        assertTrue(next(parent, PromoteActivity::class.java).isFinishing)
        idleFrames()
    }
}
