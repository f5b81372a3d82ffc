/*
 * Exercises bus arrival estimation against the stub transit server. It covers the estimation flow
 * for a route, concurrent fetching through a counting proxy, the route screen with its stop list,
 * action sheet and rating dialog, a signed-in rating counted by the server, live updates of the
 * stop list, and an unknown route. UI tests open RouteActivityV2 through its start helper, then
 * alternate waiting with idling the main looper.
 */
package app.bus.estimation2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.bus.estimation.RouteEstimationApi
import app.bus.route.GetRouteUseCase
import app.bus.stop2.StopFragment
import app.model.ArrivalStatus
import app.model.Stop
import app.network.retrofit.TransitService
import app.resources2.ViewIds
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import com.quatador.mobile.client.android.transit.bus.ui.view.BusIdView
import com.quatador.mobile.platform.phoenix.core.SignedInRider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import stubs.StubServers
import stubs.TransitServer
import transit.raw.RawStopEstimation
import java.lang.reflect.Proxy
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RouteEstimationTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The value is read and discarded once before the tests run.
            TransitServer.url
        }
    }

    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Lets RouteActivityV2.start build its intent from a plain parent activity, then takes that
     * intent from the parent's shadow. The route activity is built from it, so it receives exactly
     * the extras that start put in.
     */
    private fun openRoute(routeKey: Int): RouteActivityV2 {
        val parent = Robolectric.buildActivity(Activity::class.java).setup().get()
        RouteActivityV2.start(parent, routeKey, "307")
        return Robolectric.buildActivity(RouteActivityV2::class.java, shadowOf(parent).nextStartedActivity).setup().get()
    }

    /**
     * Advances the main looper's clock by one second, running posted and delayed work such as
     * layout passes.
     */
    private fun idleFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Takes the first emission in which no stop is still Loading. The route has two groups of five
     * stops, and each stop's status and seconds come from the stub server for that stop id.
     */
    @Test
    fun everyStopOfTheRouteGetsTheServersEstimate() = runBlocking {
        val route = GetRouteUseCase()(10307, false).getOrThrow()

        val groups = EstimationFetcher().estimationsForRoute(route, 60_000L, null)
            .first { groups -> groups.flatten().none { it.estimation.status == ArrivalStatus.Loading } }
        val byStop = groups.flatten().associate { it.estimation.stop.stopId to it.estimation }

        assertEquals(listOf(5, 5), groups.map { it.size })
        assertEquals(ArrivalStatus.Arrived, byStop.getValue(5).status)
        assertEquals(28, byStop.getValue(5).seconds)
        assertEquals(ArrivalStatus.Arriving, byStop.getValue(9).status)
        assertEquals(ArrivalStatus.OnTheWay, byStop.getValue(2).status)
        assertEquals(ArrivalStatus.Skip, byStop.getValue(8).status)
    }

    @Test
    fun theRoutesOfOnePollingRoundAreFetchedTogether() = runBlocking {
        val inFlight = AtomicInteger()
        val most = AtomicInteger()
        // Every call to any TransitService method counts itself as in flight for 300 ms and
        // records the highest count seen. It then returns an empty success, so no network is
        // involved.
        val service = Proxy.newProxyInstance(TransitService::class.java.classLoader, arrayOf(TransitService::class.java)) { _, _, _ ->
            most.accumulateAndGet(inFlight.incrementAndGet()) { a, b -> maxOf(a, b) }
            Thread.sleep(300)
            inFlight.decrementAndGet()
            Result.success(SparseArray<RawStopEstimation>())
        } as TransitService
        val stops = listOf(10307, 10308, 10309).map { Stop("", it, "", 0, "", 1, "", 1, 121.5, 25.0) }

        // Three stops sit in one group. Run one after another, the highest in-flight count would
        // be 1, so a count of 3 shows all three were fetched at once.
        val results = RouteEstimationFetcher(RouteEstimationApi { service }, timeout = 1).estimateStops(listOf(stops), 0L).toList()

        assertEquals(3, results.size)
        assertEquals(3, most.get())
    }

    @Test
    fun eachBusPlateIsDescribedByItsOwnItem() {
        val plates = BusIdView(ApplicationProvider.getApplicationContext())
        plates.setItems(listOf(BusIdView.BusIdItem("KKA-101", null, "Low-floor bus")))

        assertEquals("Low-floor bus", plates.getChildAt(0).findViewById<TextView>(ViewIds.busIdText).contentDescription)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theRouteScreenShowsOneTabAPathWithTheServersStops() {
        val activity = openRoute(10307)
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        StubServers.waitFor("route paths") { (pager.adapter?.count ?: 0) == 2 }

        assertEquals("307", activity.supportActionBar?.title)
        assertEquals(listOf("To Zhuangjing", "To Banqiao Station"), (0..1).map { pager.adapter!!.getPageTitle(it) })

        // Each stop is a row of its own height, and its action sheet lists every action.
        val rows = pager.getChildAt(0).findViewById<RecyclerView>(ViewIds.recyclerView)
        StubServers.waitFor("stops") { (rows.adapter?.itemCount ?: 0) > 1 }
        idleFrames()
        // A positive height shows that the row was measured and laid out, not just bound.
        assertTrue(rows.getChildAt(0).findViewById<View>(ViewIds.stopName).height > 0)
        // A bus at a stop shows its plate in a colour that reads on its bubble.
        val plate = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<View>(ViewIds.busId) }.first { it.visibility == View.VISIBLE }
        // The plate's text colour must reach a contrast ratio of at least 4.5 against the app's
        // dark colour.
        assertTrue(ColorUtils.calculateContrast(plate.findViewById<TextView>(ViewIds.busIdText).currentTextColor, SettingsHelper(activity).appColorDark) >= 4.5)
        rows.getChildAt(0).performClick()
        idleFrames()
        val sheet = (activity.supportFragmentManager.findFragmentByTag("fragment_dialog_action") as DialogFragment).dialog!!
        val actions = sheet.findViewById<RecyclerView>(R.id.action_items_recycle_view)
        // Equal counts mean every action row was laid out as a child, so none falls outside the
        // sheet.
        assertEquals(actions.adapter!!.itemCount, actions.childCount)
        sheet.dismiss()

        // Rating opens its dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_route_report)
        StubServers.waitFor("rating dialog") { activity.supportFragmentManager.findFragmentByTag("fragment_dialog_route_report")?.view != null }
        // Without location permission its row asks for it.
        val rating = activity.supportFragmentManager.findFragmentByTag("fragment_dialog_route_report")!!.requireView()
        // This test grants no location permission, so the location prompt must be visible and
        // carry text.
        assertEquals(View.VISIBLE, rating.findViewById<View>(ViewIds.locationText).visibility)
        assertTrue(rating.findViewById<TextView>(ViewIds.locationText).text.isNotEmpty())
        // Its title, question and three options lie on the screen once the option pictures load.
        StubServers.waitFor("option pictures") { rating.findViewById<ImageView>(ViewIds.option3Image).drawable != null }
        idleFrames()
        val screen = activity.resources.displayMetrics.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
        for (id in listOf(ViewIds.title, ViewIds.questionTitle, ViewIds.option1Image, ViewIds.option1Text, ViewIds.option2Image, ViewIds.option2Text, ViewIds.option3Image, ViewIds.option3Text)) {
            val bounds = Rect()
            // getGlobalVisibleRect returns false for a view with nothing visible. On failure, the
            // message shows the view id and the bounds found.
            assertTrue("$id $bounds", rating.findViewById<View>(id).getGlobalVisibleRect(bounds) && screen.contains(bounds))
        }
    }

    @Test
    fun aSignedInRiderNearAStopRatesTheRouteAndTheServerCountsIt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Grants both location permissions and feeds the location manager a fresh GPS fix, so a
        // nearby stop can be found.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.0479; longitude = 121.5168; accuracy = 10f; time = System.currentTimeMillis()
        })
        SignedInRider.signIn(app)
        val activity = openRoute(10307)
        // Waits until some StopFragment has a nearby stop before the rating dialog opens, since
        // the dialog's location row is checked against it.
        StubServers.waitFor("the nearest stop") { activity.supportFragmentManager.fragments.any { (it as? StopFragment)?.nearbyStop != null } }
        shadowOf(activity).clickMenuItem(R.id.menu_route_report)
        StubServers.waitFor("rating dialog") { activity.supportFragmentManager.findFragmentByTag("fragment_dialog_route_report")?.view != null }
        val rating = activity.supportFragmentManager.findFragmentByTag("fragment_dialog_route_report")!!.requireView()
        // With permission and a nearby stop, the location prompt is hidden.
        assertEquals(View.GONE, rating.findViewById<View>(ViewIds.locationText).visibility)
        assertEquals("Standing room", rating.findViewById<TextView>(ViewIds.option2Text).text.toString())

        rating.findViewById<View>(ViewIds.option2Image).performClick()
        StubServers.waitFor("thanks") { activity.supportFragmentManager.findFragmentByTag("fragment_dialog_issue_reported") != null }
        // Reads the rating histograms back from the stub transit server for route key 10307 and
        // path 0. Choosing the second option must show there as one vote with rating value 2.
        val histograms = URL(TransitServer.url + "api/feedback/v1/questions/1/ratingHistograms?routeKey=10307&pathId=0&dateFrom=").readText()
        assertTrue(histograms, histograms.contains("{\"ratingValue\": 2, \"count\": 1}"))
    }

    @Test
    fun laterEstimationsReachEveryStopRowAndTheListLength() {
        val route = runBlocking { GetRouteUseCase()(10307, false).getOrThrow() }
        // The first group of the first emission, taken as soon as it arrives, seeds the list.
        val first = runBlocking { EstimationFetcher().estimationsForRoute(route, 60_000L, null).first() }[0]
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = StopFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val updates = MutableLiveData(first)
        fragment.observeStops(updates)
        idleFrames()
        val adapter = fragment.requireView().findViewById<StopRecyclerView>(ViewIds.recyclerView).stopAdapter!!

        // The reversed list checks that rows follow a new order, and the shorter list checks that
        // a row is removed. After each, the adapter's estimations must equal the new list in
        // order.
        for (next in listOf(first.reversed(), first.drop(1))) {
            updates.value = next
            idleFrames()
            assertEquals(next, adapter.stops.map { it.stopEstimation })
        }
    }

    @Test
    fun aRouteKeyNeitherTheDatabaseNorTheServerKnowsShowsNotFound() {
        // The stub data holds no such key, so the screen must show its empty view with the
        // not-found title.
        val activity = openRoute(99999)
        StubServers.waitFor("not found") { activity.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.bus_route_not_found_title), activity.supportActionBar?.title)
    }
}
