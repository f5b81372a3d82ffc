/*
 * Tests the bus tracker screen's add, reorder, rename and delete actions and the survival of its
 * ad across recreation. The first test calls TrackerViewModel's suspend actions on the activity's
 * lifecycleScope and waits for each Result. It drives the sort and edit dialogs through compose,
 * then checks the list in the view model and in local storage. The second recreates the screen and
 * checks the old lifecycle holds no observers.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import app.resources2.ResourceIds2
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers
import stubs.TransitServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackerScreenTest {
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun trackersAreAddedSortedEditedAndDeletedOnTheTrackerScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openTracker(splash)
        val screen = Robolectric.buildActivity(TrackerActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val activity = screen.get()
        val viewModel = ViewModelProvider(activity)[TrackerViewModel::class.java]
        // dismiss() succeeding is used as the sign that the tracker group has loaded; any UI event
        // it raises is cleared so it cannot hide the dialogs below.
        StubServers.waitFor("tracker group") { viewModel.dismiss().isSuccess }
        viewModel.clearUiEvent()
        // Runs one suspend action on the activity's scope and polls until it returns. getOrThrow
        // turns a failed Result into the test's failure.
        fun step(what: String, block: suspend () -> Result<*>) {
            var done: Result<*>? = null
            activity.lifecycleScope.launch { done = block() }
            StubServers.waitFor(what) { done != null }
            done!!.getOrThrow()
        }

        step("add") { viewModel.addBus("Home bus", "123-AB") }
        step("add") { viewModel.addBus("Work bus", "456-CD") }
        // With trackers [Home bus, Work bus], the order [1, 0] swaps them so Work bus comes first.
        step("sort") { viewModel.reorderBus(intArrayOf(1, 0)) }
        StubServers.waitFor("sorted") { viewModel.trackers.value!!.map { it.busId } == listOf("456-CD", "123-AB") }
        // After the reload the test confirms the sort dialog with its positive button and waits
        // until no UI event remains.
        viewModel.requestReload()
        compose.onNodeWithText(activity.getString(ResourceIds2.SortPositive)).performClick()
        StubServers.waitFor("sort dialog closed") { viewModel.uiEvent.value == null }
        // Edits the first tracker, Work bus: its text field is found by its current text, replaced
        // with "Work", and confirmed. Both trackers must keep their order and plates.
        viewModel.editBus(viewModel.trackers.value!!.first())
        compose.onNode(hasSetTextAction() and hasText("Work bus")).performTextReplacement("Work")
        compose.onNodeWithText(activity.getString(ResourceIds2.tracker_dialog_positive)).performClick()
        StubServers.waitFor("edited") { viewModel.trackers.value!!.map { it.alias to it.busId } == listOf("Work" to "456-CD", "Home bus" to "123-AB") }
        // The last tracker is now Home bus; its alias, plate and remote id are what removeBus
        // needs.
        val home = viewModel.trackers.value!!.last()
        step("delete") { viewModel.removeBus(home.alias, home.busId, home.remoteBusId) }
        StubServers.waitFor("deleted") { viewModel.trackers.value!!.map { it.alias } == listOf("Work") }

        // Reads local storage directly, expecting exactly one group, and checks the deletion was
        // saved and not only shown.
        val stored = runBlocking { FavoriteBusDelegateFactory.LocalBusDelegate().reload() }.single()
        assertEquals(listOf("456-CD"), stored.buses!!.map { it.licensePlate })
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun recreatedTrackerScreenTiesItsAdToTheNewScreen() {
        // The screen is built with no intent; recreation only needs a running activity.
        val screen = Robolectric.buildActivity(TrackerActivity::class.java).setup()
        val old = screen.get().lifecycle as LifecycleRegistry
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The destroyed screen's lifecycle drops its observers; the new screen's ad must not add one.
        assertEquals(0, old.observerCount)
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }
}
