/*
 * Robolectric tests for the podcast screens hosted by PCTActivity, for the search adapter and for
 * the episode detail row. The class setup prepares the transit and podcast stub servers once.
 * Before each test the podcast server is connected and the podcast service is bound. shownTexts
 * follows the real launch path: SplashActivity gets a deep link or a subscription, the intent it
 * starts opens PCTActivity, and the test idles the podcast server until a laid-out list shows an
 * expected text. The other tests build PCTActivity straight from createPodcastIntent, or use the
 * adapter and view holder with no activity.
 */
package com.valsatec.android.podcast.ui.common.activity

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.episode.ui.EpisodeUIModel
import app.pageconfig.PctSdk
import app.podcast2.PodcastSearchAdapter
import app.podcast2.SearchHeaderUIModel
import app.podcast2.SearchPodcastUIModel
import app.submodule.PCTUi
import app.tracklist.TrackDetailViewHolder
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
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
import podcast2.PodcastServiceBinding
import podcast.playback.PodcastPlaybackViewModel
import podcast2.PodcastTestServer
import search.EntryFragment
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class PCTActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            // The value is thrown away. The read is kept for its side effect, which initializes
            // TransitServer before any activity starts.
            TransitServer.url
            PodcastTestServer.start()
        }
    }

    /**
     * Runs before every test, so each activity built later finds the podcast server connected and
     * the service bound.
     */
    @Before
    fun setUp() {
        PodcastTestServer.connect(app)
        PodcastServiceBinding.bind(app)
    }

    /**
     * Walks the tree depth first and keeps child order, collecting the text of every TextView
     * (EditText included); other leaf views add nothing. For example, a FrameLayout holding
     * TextView "A" and a LinearLayout with TextView "B" gives ["A", "B"].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Page 0 opens discovery through a deep link; any other page subscribes to "p1" from the
     * splash. The returned list is the text snapshot from the last polling pass. The then callback
     * runs after that wait and before the activity is torn down, so it can still use the live
     * activity.
     */
    private fun shownTexts(page: Int, expected: String, then: (PCTActivity) -> Unit = {}): List<String> {
        // A null data URI for pages other than 0 makes the splash start without a deep link.
        val link = Intent(app, SplashActivity::class.java).setData(if (page == 0) Uri.parse("bustracker://podcast/discovery") else null)
        val start = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
        if (page != 0) PctSdk.subscribe(start, "p1")
        // nextStartedActivity takes the intent the splash started, and that intent is what
        // PCTActivity is built from.
        val intent = shadowOf(start).nextStartedActivity
        val controller = Robolectric.buildActivity(PCTActivity::class.java, intent).setup()
        val activity = controller.get()
        var shown = emptyList<String>()
        PodcastTestServer.idleUntil {
            // Page 0 looks for recyclerView and other pages for podcastRecyclerView. The safe
            // calls cover a list that is not inflated yet.
            val list = activity.window.decorView.findViewById<RecyclerView>(
                if (page == 0) podcast.R.id.recyclerView else podcast.R.id.podcastRecyclerView)
            // RecyclerView binds rows only during layout. Measuring and laying it out at 1080 by
            // 4000 makes it create rows, so their TextViews show up in the collected texts.
            list?.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list?.layout(0, 0, 1080, 4000)
            shown = texts(activity.window.decorView)
            // This last expression is the polling result: true once any collected text contains
            // expected.
            shown.any { expected in it }
        }
        then(activity)
        controller.pause().stop().destroy()
        return shown
    }

    @Test
    fun discoverPageShowsTheModulesOfThePodcastServer() {
        val shown = shownTexts(0, "Latest episodes") { discover ->
            // The search button opens the search page, which shows its entry page.
            discover.findViewById<View>(podcast.R.id.searchButton).performClick()
            // The click only records an intent, so the search page is built by hand from the
            // intent that the discover page started.
            val search = Robolectric.buildActivity(PCTActivity::class.java, shadowOf(discover).nextStartedActivity).setup()
            // The entry page counts as shown when any top-level fragment holds an EntryFragment in
            // its child fragmentContainer.
            val entryShown = { search.get().supportFragmentManager.fragments.any { page ->
                page.childFragmentManager.findFragmentById(podcast.R.id.fragmentContainer) is EntryFragment } }
            PodcastTestServer.idleUntil(entryShown)
            // Checked again after the wait, so a page that never appears fails here.
            assertTrue(entryShown())
            // A query sent with Enter lists what the service finds, in the room below the search bar.
            val input = search.get().findViewById<EditText>(podcast.R.id.search_input)
            input.setText("rail")
            // Both the down and the up event of Enter are sent, so a listener reacting to either
            // one fires.
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            val results = search.get().findViewById<View>(podcast.R.id.fragmentContainer)
            PodcastTestServer.idleUntil { texts(results).any { "Rail Stories" in it } }
            assertTrue(texts(results).toString(), texts(results).any { "Rail Stories" in it })
            search.pause().stop().destroy()
        }
        // These checks run on the discover page's texts, which were collected before the callback.
        assertTrue(shown.toString(), shown.any { "Latest episodes" in it })
        assertTrue(shown.toString(), shown.any { "Stop names" in it })
    }

    @Test
    fun podcastPageListsItsEpisodes() {
        val shown = shownTexts(1, "Night buses")
        assertTrue(shown.toString(), shown.any { "City Transit Talk" in it })
        assertTrue(shown.toString(), shown.any { "Night buses" in it })
    }

    @Test
    fun aDeepLinkedPodcastPageShowsItsDiscoverButtonAlsoWhenRecreated() {
        // The last argument true marks the page as deep-linked. Recreating the activity must keep
        // the discover button visible, as the second check after recreate shows.
        val page = Robolectric.buildActivity(PCTActivity::class.java, PCTActivity.createPodcastIntent(app, "p1", true)).setup()
        val button = { page.get().findViewById<View>(podcast.R.id.discoverButton).visibility }
        assertEquals(View.VISIBLE, button())
        page.recreate()
        assertEquals(View.VISIBLE, button())
        page.pause().stop().destroy()
    }

    @Test
    fun aPodcastPageInTheBackStackStopsObservingItsEpisodes() {
        val page = Robolectric.buildActivity(PCTActivity::class.java, PCTActivity.createPodcastIntent(app, "p1", false)).setup()
        // The podcast page is looked up by tag so that its own ViewModel can be checked after
        // another page covers it.
        val podcastPage = page.get().supportFragmentManager.findFragmentByTag("PodcastDetailFragment")!!
        page.get().showPage(PCTUi.PageType.AUDIO, "e2", "p1")
        // Idling the main looper lets the pending fragment change for the audio page finish before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Once the audio page is on top, the podcast page's episodes LiveData must have no
        // observers left.
        assertFalse(ViewModelProvider(podcastPage)[PodcastPlaybackViewModel::class.java].episodes.hasObservers())
        page.pause().stop().destroy()
    }

    @Test
    fun theFirstSearchResultsAreSignalledAsInserted() {
        val adapter = PodcastSearchAdapter {}
        var inserted = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted += itemCount
            }
        })
        // One header and one podcast are submitted, so the observer must add up to exactly 2
        // inserted items.
        adapter.submitList(listOf(SearchHeaderUIModel(1), SearchPodcastUIModel("p2", "Rail Stories", "Stories from the railway.", null)))
        assertEquals(2, inserted)
    }

    @Test
    fun anEpisodeDescriptionKeepsItsAnchorBesideABareAddress() {
        val view = LayoutInflater.from(app).inflate(podcast.R.layout.episodeDetailItem, FrameLayout(app), false)
        // The description mixes an HTML anchor with a bare address. Both must become URLSpans in
        // the bound text.
        TrackDetailViewHolder(view).bindTrack(EpisodeUIModel("e7", "Stop names", null, "p1", null, null,
            "<a href=\"https://example.test/map\">The route map</a>, more at https://example.test/more", "2026-11-16",
            "20:00", 1_200_000L, false, false, false, 0L, ""))
        val text = view.findViewById<TextView>(podcast.R.id.track_description).text as Spanned
        val links = text.getSpans(0, text.length, URLSpan::class.java).map { it.url }
        // Comparing sets ignores span order and duplicates. Only the two target URLs count.
        assertEquals(setOf("https://example.test/map", "https://example.test/more"), links.toSet())
    }
}
