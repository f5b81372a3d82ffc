/*
 * Plays an episode end to end under Robolectric. An episode page is opened and its play/pause
 * control is clicked, then the tests read the media session state, the service's last position and
 * foreground notification, and the progress saved in the podcast database. The class-level setup
 * runs once; before each test the server is connected, media sessions are installed and a
 * PodcastService is bound into the service field. Waits go through PodcastTestServer.idleUntil,
 * which polls a condition, and each assertion after a wait re-checks the value the wait saw.
 */
package app.episodes

import android.app.Application
import android.app.Notification
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.media.id.MediaIds
import app.pageconfig.PctSdk
import app.podcast.database.PodcastDatabaseProvider
import app.submodule.PCTUi
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.valsatec.android.podcast.service.media.server.PodcastService
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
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
import org.robolectric.annotation.Config
import playback.MediaPlaybackController
import podcast2.DeviceAudioTrack
import podcast2.DeviceMediaController
import podcast2.DeviceMediaSessions
import podcast2.PodcastServiceBinding
import podcast2.PodcastTestServer
import stubs.TransitServer
import ui.audio.viewmodel.AudioViewModel

/**
 * Robolectric applies these shadow classes for the media controller and the audio track to every
 * test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMediaController::class, DeviceAudioTrack::class])
class EpisodePlaybackTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in setUp by binding the service; the tests read its position, its session token and
     * its shadow's foreground state.
     */
    private lateinit var service: PodcastService

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            // The property is read only for its side effect, so whatever its getter sets up
            // happens before any test runs.
            TransitServer.url
            PodcastTestServer.start()
            DeviceMediaSessions.localHttps()
        }
    }

    @Before
    fun setUp() {
        // Runs before each test, and the service is bound only after the server connection and the
        // media sessions are set up.
        PodcastTestServer.connect(app)
        DeviceMediaSessions.install(app)
        service = PodcastServiceBinding.bind(app)
    }

    /**
     * Returns null until the audio container exists, so it can serve as an idleUntil condition.
     * Otherwise it measures and lays out the container at an exact 1080×4000 so its children get
     * real sizes, and the height check in the first test depends on that layout.
     */
    private fun playPauseButton(root: View): View? {
        val list = root.findViewById<View>(podcast.R.id.audio_rl) ?: return null
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewById(podcast.R.id.play_pause_icon)
    }

    @Test
    fun playButtonPlaysTheEpisodeAndPauseStoresWhereItStopped() {
        val start = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        PctSdk.playEpisode(start, "p1", "e2")
        // The page is built from the intent the splash activity started in response to
        // playEpisode.
        val page = Robolectric.buildActivity(PCTActivity::class.java, shadowOf(start).nextStartedActivity).setup()
        val root = page.get().window.decorView
        PodcastTestServer.idleUntil { playPauseButton(root) != null }
        // A height above 1 pixel shows the button was laid out with a real size.
        assertTrue(playPauseButton(root)!!.height > 1)
        playPauseButton(root)!!.performClick()

        val playback = MediaPlaybackController.getInstance(app)
        // Waits until lastPosition reaches 2000 and the session reports playing; both are asserted
        // again below.
        PodcastTestServer.idleUntil { service.lastPosition >= 2000 && playback.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback.playbackState.value!!.state)
        assertTrue(service.lastPosition >= 2000)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("New bus lanes", notification.extras.getString(Notification.EXTRA_TITLE))
        // The floating player shows the played part and the whole 25 minutes of the episode.
        fun floating(view: View): View? = view as? fentadex.ExpandablePlayerView
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { floating(group.getChildAt(it)) } }
        // Searches the window depth-first for the first ExpandablePlayerView and reads its
        // description text. When the player or the text is missing it returns an empty string, so
        // the wait below keeps polling.
        val progress = { floating(root)?.findViewById<android.widget.TextView>(podcast.R.id.description)?.text?.toString().orEmpty() }
        PodcastTestServer.idleUntil { progress().endsWith(" / 25:00") }
        assertTrue(progress(), progress().endsWith(" / 25:00"))

        // A second click on the same control pauses playback, and the wait below polls the
        // database until a progress row for this episode appears.
        playPauseButton(root)!!.performClick()
        val dao = PodcastDatabaseProvider.getDatabase(app).podcastDao()
        var saved = emptyList<Long>()
        PodcastTestServer.idleUntil {
            // The DAO query runs on a separate thread that is joined at once, which keeps it off
            // the main thread the test runs on; loadRange(0, 10) is then filtered to podcast p1
            // and episode e2.
            Thread { saved = dao.loadRange(0, 10).filter { it.podcastId == "p1" && it.episodeId == "e2" }.map { it.progress } }
                .apply { start(); join() }
            saved.isNotEmpty()
        }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playback.playbackState.value!!.state)
        // single() requires exactly one saved row for the episode, and its progress must be at
        // least the 2000 reached while playing.
        assertTrue(saved.toString(), saved.single() >= 2000)
        page.pause().stop().destroy()
    }

    @Test
    fun playingAgainAfterAPauseBringsTheServiceBackToTheForeground() {
        // Drives the service's own media session through its token, with no UI; the token must be
        // non-null once the service is bound.
        val controls = MediaControllerCompat(app, service.sessionToken!!)
        fun waitFor(state: Int) = PodcastTestServer.idleUntil { controls.playbackState?.state == state }
        // The media id is built by MediaIds from podcast p1 and episode e2, the same pair the
        // first test plays from the page.
        controls.transportControls.playFromMediaId(MediaIds.createEpisodeId("p1", "e2"), null)
        waitFor(PlaybackStateCompat.STATE_PLAYING)
        controls.transportControls.pause()
        waitFor(PlaybackStateCompat.STATE_PAUSED)
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)

        controls.transportControls.play()
        waitFor(PlaybackStateCompat.STATE_PLAYING)
        // The return to the foreground is waited for separately, after the playing state is seen.
        PodcastTestServer.idleUntil { !shadowOf(service).isForegroundStopped }
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun aDeepLinkedEpisodePageShowsItsDiscoverButtonAlsoWhenRecreated() {
        // The final true passed to createAudioIntent is the flag under test; the last test opens
        // the same episode with false.
        val page = Robolectric.buildActivity(PCTActivity::class.java, PCTActivity.createAudioIntent(app, "e2", "p1", true)).setup()
        val button = { page.get().findViewById<View>(podcast.R.id.discover_button).visibility }
        assertEquals(View.VISIBLE, button())
        // recreate destroys the activity and builds a new one, so the second check reads the
        // button of the new instance.
        page.recreate()
        assertEquals(View.VISIBLE, button())
        page.pause().stop().destroy()
    }

    @Test
    fun anEpisodePageInTheBackStackStopsObservingItsItems() {
        val page = Robolectric.buildActivity(PCTActivity::class.java, PCTActivity.createAudioIntent(app, "e2", "p1", false)).setup()
        // The fragment is looked up by tag before another page is shown, so the reference still
        // points at the episode fragment afterwards.
        val audioPage = page.get().supportFragmentManager.findFragmentByTag("EpisodeAudioFragment")!!
        page.get().showPage(PCTUi.PageType.PODCAST, podcastId = "p1")
        // Runs pending main-looper work so that the page change from showPage has finished before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        // ViewModelProvider on the fragment returns its existing AudioViewModel; if items has no
        // observers, the covered page no longer listens to its list.
        assertFalse(ViewModelProvider(audioPage)[AudioViewModel::class.java].items.hasObservers())
        page.pause().stop().destroy()
    }
}
