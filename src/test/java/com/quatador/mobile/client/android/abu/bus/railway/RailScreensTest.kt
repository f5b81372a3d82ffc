/*
 * Drives the rail screens under Robolectric against the stub transit server. The screens are
 * high-speed rail, station timetable, train info, and the train schedule search from the splash
 * screen through to a train's stops. The open helper records each controller so the After step can
 * destroy them all. nodes walks every Compose root in a window's view tree, and texts and tap read
 * and click screens through those semantics nodes. The Before steps set the fallback context and
 * AppEnvironment from the application before each test opens a screen.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import app.railway.HighSpeedRailViewModel
import app.railway.RailwayViewModel
import app.railway.TrainScheduleHomeViewModel
import app.train.TrainSearchOption
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import app.railway2.TrainScheduleItem
import app.settings.AppEnvironment
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class RailScreensTest {
    @org.junit.Before
    fun bindMediaService() {
        podcast2.PodcastServiceBinding.bind(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }


    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtRailServer() {
            TransitServer.url
        }
    }

    @Before
    fun startLikeTheApp() {
        val app = RuntimeEnvironment.getApplication()
        ApplicationContextRegistry.setFallbackContext(WeakReference(app))
        AppEnvironment.init(app)
    }

    /**
     * Holds every controller opened in a test until the After step destroys it; the list is per
     * test instance.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * Builds the activity with the intent, runs setup(), records the controller and returns the
     * activity.
     */
    private fun <T : ComponentActivity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /** Closes the screens and runs their last frames, so no frame is left pending for the next test. */
    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Every screen here starts from the same fixed latitude and longitude extras.
     */
    private fun intent(type: Class<*>) = Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("latitude", 25.0141).putExtra("longitude", 121.4637)

    /**
     * Walks the view tree depth first. At each Compose root it returns the unmerged semantics
     * tree, each node before its children. Other views contribute nothing.
     */
    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        fun walk(view: View): List<SemanticsNode> = when (view) {
            is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(activity.window.decorView)
    }

    /**
     * Flattens every node's Text list into plain strings; nodes without text add none.
     */
    private fun texts(activity: ComponentActivity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    /** Taps the first clickable node whose texts or description (read as a screen reader reads them) match. */
    private fun tap(activity: ComponentActivity, match: Regex) {
        // first() throws NoSuchElementException when no clickable node matches, which fails the
        // test.
        val node = nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                ((node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())).any { match.containsMatchIn(it) }
        }
        // Invokes the click action directly. The action is nullable, and !! throws if it is
        // absent.
        node.config[SemanticsActions.OnClick].action!!()
        // Idling runs whatever the click posted, such as starting an activity or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun highSpeedRailShowsTheNearestStationsTimetable() {
        val activity = open(HighSpeedRailActivity::class.java, intent(HighSpeedRailActivity::class.java))
        val stations = ViewModelProvider(activity)[RailwayViewModel::class.java].uiStateLiveData
        StubServers.waitFor("high-speed rail stations") { stations.value != null }
        // The station list is expected to hold exactly these four ids in this order.
        assertEquals(listOf("h0990", "h1000", "h1010", "h1040"), stations.value!!.getOrThrow().stationList.map { it.stationId })
        val timetable = ViewModelProvider(activity)[HighSpeedRailViewModel::class.java].result
        // Banqiao is nearest and lies mid-line, so trains of both directions leave from it.
        StubServers.waitFor("timetable of HSR Banqiao") { timetable.value?.getOrNull()?.timeTable?.map { it.direction }?.toSet() == setOf("0", "1") }
        val trains = timetable.value!!.getOrThrow().timeTable
        // Every train in the timetable must come from the high-speed rail provider.
        assertTrue(trains.all { it.providerId == "hsr" })
        assertTrue("高鐵板橋" in texts(activity))
    }

    @Test
    fun stationTimetableSplitsTheNearestStationsTrainsByDirection() {
        val activity = open(StationTimetableActivity::class.java, intent(StationTimetableActivity::class.java))
        // Waits for the station list before reading the timetable, which is awaited separately
        // below.
        StubServers.waitFor("railway stations") { ViewModelProvider(activity)[RailwayViewModel::class.java].uiStateLiveData.value != null }
        val result = ViewModelProvider(activity)[StationTimetableViewModel::class.java].getResult()
        StubServers.waitFor("timetable of Banqiao") { result.value != null }
        val timetable = result.value!!.getOrThrow()
        assertTrue(timetable.clockwise.isNotEmpty() && timetable.clockwise.all { it.isDirectionZero })
        // Clockwise holds only direction-zero trains and counterCW none, and both must be
        // non-empty.
        assertTrue(timetable.counterCW.isNotEmpty() && timetable.counterCW.none { it.isDirectionZero })
        // The ad stand-in serves no fill, so the timetable shows without ads.
        assertEquals(null, timetable.clockwiseAd)

    }

    @Test
    fun trainInfoListsEveryStopOfTheTrain() {
        val start = intent(TrainInfoActivity::class.java).putExtra("trainId", "105")
        val activity = open(TrainInfoActivity::class.java, start)
        val state = ViewModelProvider(activity)[TrainInfoViewModel::class.java].trainInfoState
        StubServers.waitFor("train 105") { state.value != null }
        val info = state.value!!.getOrThrow()
        val stops = info.listItems.filterIsInstance<TrainScheduleItem>()
        // A train with schedules must list at least two stops.
        assertTrue(info.hasSchedules && stops.size >= 2)
        // Equal sizes mean every list item is a TrainScheduleItem.
        assertEquals(stops.size, info.listItems.size)
        assertTrue(texts(activity).any { info.fullName in it })
    }

    @Test
    fun recreatedRailScreensTieTheirAdsToTheNewScreen() {
        // A fixed departure instant, parsed from an ISO date-time with offset and converted to
        // epoch milliseconds.
        val at = java.time.OffsetDateTime.parse("2026-03-02T06:00:00+08:00").toInstant().toEpochMilli()
        val search = TrainScheduleResultActivity.TrainScheduleSearchCondition("1000", "Taipei", "1030", "Hsinchu", at, TrainSearchOption.Departure)
        // Each screen with its load, which it asks for again, with its ads, when recreated.
        val loads = listOf<Pair<Intent, (ComponentActivity) -> Any?>>(
            intent(TrainInfoActivity::class.java).putExtra("trainId", "105") to { ViewModelProvider(it)[TrainInfoViewModel::class.java].trainInfoState.value },
            intent(StationTimetableActivity::class.java) to { ViewModelProvider(it)[StationTimetableViewModel::class.java].getResult().value },
            intent(TrainScheduleResultActivity::class.java).putExtra("bundle_key_search_condition", search) to
                { ViewModelProvider(it)[TrainScheduleResultViewModel::class.java].uiState.value as? TrainScheduleResultViewModel.ViewState.Result },
        )
        for ((start, load) in loads) {
            // The activity class is resolved from the intent's component name. Because the list
            // mixes types, the cast to ComponentActivity is unchecked.
            val screen = @Suppress("UNCHECKED_CAST") Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<ComponentActivity>, start).setup().also { screens += it }
            StubServers.waitFor("${start.component} loaded") { load(screen.get()) != null }
            val first = load(screen.get())
            // The old lifecycle is captured before recreate, which replaces the activity that
            // screen.get() returns.
            val old = screen.get().lifecycle as LifecycleRegistry
            screen.recreate()
            // Requires a load that is non-null and a different instance from the first, so the
            // recreated screen's own load is awaited.
            StubServers.waitFor("${start.component} loaded again") { load(screen.get()).let { it != null && it !== first } }
            // The destroyed screen's lifecycle drops its observers; the new screen's ads must not add one.
            assertEquals("${start.component}", 0, old.observerCount)
        }
    }

    @Test
    fun trainScheduleSearchFromTheStartShowsTheServersTrains() {
        // The splash controller is also recorded, so the After step destroys it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().also { screens += it }.get()
        app.dashboard.ActivityNavigator().openTrainSchedule(splash)
        val home = open(TrainScheduleHomeActivity::class.java, shadowOf(splash).nextStartedActivity)
        val homeModel = ViewModelProvider(home)[TrainScheduleHomeViewModel::class.java]
        // Waits until the station data is a non-empty list; null and empty both count as not
        // ready.
        StubServers.waitFor("railway stations") { !homeModel.getRailWayData().value.isNullOrEmpty() }
        // The fields' titles and values read dark on the white screen.
        fun luminance(text: String) = nodes(home).first { SemanticsActions.GetTextLayoutResult in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }.let { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
        }.layoutInput.style.color.luminance()
        assertTrue(luminance(home.getString(app.R.string.train_schedule_label_search_option)) < 0.5f)
        assertTrue(luminance(home.getString(TrainSearchOption.Departure.labelRes)) < 0.5f)
        // Merges the stations of every list into one map keyed by station id.
        val stations = homeModel.getRailWayData().value!!.flatMap { it.stationList }.associateBy { it.stationId }
        // getValue throws if either id is missing from the server's data.
        val (from, to) = stations.getValue("1000") to stations.getValue("1030")
        // Tapping the date, then the time, opens their pickers.
        tap(home, Regex("""^\d{4}/\d{2}/\d{2}$"""))
        (home.supportFragmentManager.findFragmentByTag("date_picker") as androidx.fragment.app.DialogFragment).dismiss()
        // The patterns match a date such as 2024/01/31 and a time such as 06:00, as the fields
        // display them.
        tap(home, Regex("""^\d{2}:\d{2}$"""))
        (home.supportFragmentManager.findFragmentByTag("time_picker") as androidx.fragment.app.DialogFragment).dismiss()
        // What the search button does: set both ends, save the search, start the result screen.
        homeModel.setOrigin(from)
        homeModel.setDestination(to)
        homeModel.searchTrain(from, to, TrainSearchOption.Departure)
        val at = java.time.OffsetDateTime.parse("2026-03-02T06:00:00+08:00").toInstant().toEpochMilli()
        // Builds the result screen's intent with the same search condition and starts it from the
        // home screen.
        TrainScheduleResultActivity.start(home, TrainScheduleResultActivity.TrainScheduleSearchCondition(
            from.stationId, from.name, to.stationId, to.name, at, TrainSearchOption.Departure))
        val result = open(TrainScheduleResultActivity::class.java, shadowOf(home).nextStartedActivity)
        val state = ViewModelProvider(result)[TrainScheduleResultViewModel::class.java].uiState
        StubServers.waitFor("trains Taipei to Hsinchu") { state.value is TrainScheduleResultViewModel.ViewState.Result }
        // The first tab holds the full train list.
        val all = (state.value as TrainScheduleResultViewModel.ViewState.Result).trainTabs.first().result
        val trains = (all as TrainScheduleResultViewModel.TrainTab.TabResult.Trains).trains.map { it.train.number }
        // Tze-Chiang 101 leaves Taipei at 06:10 in rail.json.
        assertTrue(trains.toString(), "101" in trains)
        // Tapping the train's row (found by what a screen reader reads) opens its stops.
        tap(result, Regex(" 101 "))
        val info = open(TrainInfoActivity::class.java, shadowOf(result).nextStartedActivity)
        val infoState = ViewModelProvider(info)[TrainInfoViewModel::class.java].trainInfoState
        StubServers.waitFor("train 101") { infoState.value != null }
        // The train opened from the row must come back with schedules.
        assertTrue(infoState.value!!.getOrThrow().hasSchedules)
    }
}
