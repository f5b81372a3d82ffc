/*
 * Tests route search both through the Compose screen and directly through RouteSearchViewModel.
 * The helpers walk the view tree down to each Compose root, flatten its semantics tree, and click
 * nodes by their text through the semantics OnClick action, idling the main looper after each
 * click. The end-to-end test goes from the splash screen through ActivityNavigator to the search
 * screen, types a number on the keypad, and follows the chosen result into the route screen and
 * the history. The other two tests check that loading ends and that a failing search raises an
 * error.
 */
package com.quatador.mobile.client.android.transit.bus.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.bus.style.BusTopAppBarDefaults
import app.dashboard.ActivityNavigator
import app.search.RouteHistoryUseCase
import app.search.SearchRouteUseCase
import bus.favorite.RouteDatabase
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import java.time.Duration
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
import stubs.StubServers.waitFor
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class RouteSearchScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }

    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Recurses through plain ViewGroups until it reaches a Compose root and then switches to that
     * root's semantics tree; any other view contributes nothing.
     */
    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order traversal: each node comes before its descendants, so a first match prefers the
     * outer node.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /**
     * Returns an empty list when the node has no Text property, so callers can test membership
     * without a null check.
     */
    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    /**
     * The GetTextLayoutResult action fills the list it is given. single() fails unless exactly one
     * layout comes back, and the colour is read from that layout's input style.
     */
    private fun textColor(node: SemanticsNode) =
        ArrayList<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }.single().layoutInput.style.color

    private fun click(screen: View, text: String) {
        // The match is on exact list membership, so clicking "3" finds the key labelled 3 and not
        // a node whose text is 307.
        val node = nodes(screen).first { SemanticsActions.OnClick in it.config && text in texts(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNumberTypedOnTheKeypadListsItsRoutesAndTheChosenOneOpensAndIsRemembered() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Drains every activity the splash screen queued, so the next nextStartedActivity read
        // returns the one that openRouteSearch starts.
        while (shadowOf(splash).nextStartedActivity != null) Unit
        ActivityNavigator().openRouteSearch(splash)
        val controller = Robolectric.buildActivity(RouteSearchComposeActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val search = controller.get()
        val screen = search.window.decorView
        // History is cleared once the screen is up, so the final check sees only the route chosen
        // in this test.
        runBlocking { RouteHistoryUseCase().clearRouteIds() }
        // Advancing the looper by one second lets delayed startup work run before typing begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        "307".forEach { click(screen, it.toString()) }
        // The typed number and the keyboard switch take the bar's content colour.
        val bar = nodes(screen).filter { it.config.getOrNull(SemanticsProperties.TestTag) == "route_search_input" || "ABC" in texts(it) }
        // Comparing the whole list also fails if the filter finds more or fewer than the two
        // nodes, the input and the ABC switch.
        assertEquals(listOf(BusTopAppBarDefaults.surfaceColor(), BusTopAppBarDefaults.surfaceColor()), bar.map { textColor(it) })
        val viewModel = ViewModelProvider(search)[RouteSearchViewModel::class.java]
        waitFor("results") { !viewModel.routeResults.value.isNullOrEmpty() }
        val results = viewModel.routeResults.value!!
        assertTrue(results.all { "307" in it.route.routeName })
        // first() throws unless route key 10307 is among the results.
        val chosen = results.first { it.route.routeKey == 10307 }

        // Result rows are drawn after the view model publishes its results, so the test waits
        // until a clickable node shows the chosen name.
        waitFor("result row") { nodes(screen).any { SemanticsActions.OnClick in it.config && chosen.route.routeName in texts(it) } }
        click(screen, chosen.route.routeName)
        val next = shadowOf(search).nextStartedActivity
        assertEquals(RouteActivityV2::class.java.name, next.component?.className)
        // The default of -1 is returned only when the routeKey int extra is missing.
        assertEquals(10307, next.getIntExtra("routeKey", -1))
        assertEquals(listOf(10307), runBlocking { RouteHistoryUseCase().getRouteIds() })

        // The activity is torn down and the looper idled again, so its pending work finishes
        // inside this test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun listingTheHistoryEndsItsLoading() {
        val viewModel = RouteSearchViewModel(false)
        viewModel.listHistory()

        waitFor("history listed") { !viewModel.loading.value }
    }

    @Test
    fun aSearchThatFailsShowsTheErrorDialog() {
        // The RouteDatabase is closed before SearchRouteUseCase gets it, so the search cannot
        // succeed; the test then expects dialogState to become UiEvent.Error.
        val viewModel = RouteSearchViewModel(false, searchRouteUseCase = SearchRouteUseCase(RouteDatabase().also { it.close() }))
        viewModel.searchByKeyword("307")

        waitFor("error dialog") { viewModel.dialogState.value is RouteSearchViewModel.UiEvent.Error }
    }
}
