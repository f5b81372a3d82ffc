package com.valsatec.android.podcast.ui.common.activity

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import podcast2.PodcastServiceBinding
import podcast2.PodcastTestServer
import podcast2.PodcastTestStart

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PCTActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        PodcastTestServer.start()
        PodcastTestStart.start(app)
        PodcastServiceBinding.bind(app)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shownTexts(page: Int, expected: String): List<String> {
        val intent = when (page) {
            0 -> PCTActivity.createDiscoverIntent(app)
            else -> PCTActivity.createPodcastIntent(app, "p1", false)
        }
        val activity = Robolectric.buildActivity(PCTActivity::class.java, intent).setup().get()
        var shown = emptyList<String>()
        PodcastTestServer.idleUntil {
            val list = activity.window.decorView.findViewById<RecyclerView>(
                if (page == 0) podcast.R.id.recyclerView else podcast.R.id.podcastRecyclerView)
            list?.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list?.layout(0, 0, 1080, 4000)
            shown = texts(activity.window.decorView)
            shown.any { expected in it }
        }
        return shown
    }

    @Test
    fun discoverPageShowsTheModulesOfThePodcastServer() {
        val shown = shownTexts(0, "Latest episodes")
        assertTrue(shown.toString(), shown.any { "Latest episodes" in it })
        assertTrue(shown.toString(), shown.any { "Stop names" in it })
    }

    @Test
    fun podcastPageListsItsEpisodes() {
        val shown = shownTexts(1, "Night buses")
        assertTrue(shown.toString(), shown.any { "City Transit Talk" in it })
        assertTrue(shown.toString(), shown.any { "Night buses" in it })
    }
}
