/*
 * Checks that MediaPlaybackController starts an episode from its saved play record, but starts
 * over when the record sits in the episode's last second. It uses the DeviceMediaController shadow
 * with the podcast server and local media sessions. startedAt polls until the metadata names the
 * episode and the state is buffering or playing, then returns the reported position.
 */
package playback

import android.app.Application
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.test.core.app.ApplicationProvider
import app.podcast.database.PodcastDatabaseProvider
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import podcast2.DeviceMediaController
import podcast2.DeviceMediaSessions
import podcast2.PodcastServiceBinding
import podcast2.PodcastTestServer
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceMediaController::class])
class PlayRecordResumeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            TransitServer.url
            PodcastTestServer.start()
            DeviceMediaSessions.localHttps()
        }
    }

    @Before
    fun setUp() {
        PodcastTestServer.connect(app)
        DeviceMediaSessions.install(app)
        PodcastServiceBinding.bind(app)
    }

    private val playing = listOf(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING)

    private fun startedAt(playback: MediaPlaybackController, episodeId: String): Long {
        var state: PlaybackStateCompat? = null
        PodcastTestServer.idleUntil {
            state = playback.playbackState.value
            // The media id the controller reports is "ep_p1_" followed by the episode id.
            playback.mediaMetadata.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == "ep_p1_$episodeId" &&
                state?.state in playing
        }
        assertTrue(state.toString(), state?.state in playing)
        return state!!.position
    }

    @Test
    fun playingResumesFromThePlayRecordAndRestartsAnEpisodeStoppedInItsLastSecond() {
        val dao = PodcastDatabaseProvider.getDatabase(app).podcastDao()
        // The inserts run on a separate thread that is joined before the test goes on, so both
        // records are stored before playback reads them.
        Thread {
            dao.insert(EpisodePlayedRecord("p1", "e2", 600_000L, 1L))
            dao.insert(EpisodePlayedRecord("p1", "e3", 1_199_500L, 2L))
        }.apply { start(); join() }
        val playback = MediaPlaybackController.getInstance(app)
        // A permanent observer keeps the episodes LiveData active, so it loads while the test
        // waits.
        playback.episodes.observeForever { }
        PodcastTestServer.idleUntil { playback.connected.value == true && playback.episodes.value?.size == 2 }

        playback.playEpisode("p1", "e2", 1_500_000L)
        val resumed = startedAt(playback, "e2")
        // e2 must resume at or after its saved 600_000 and below 1_199_500.
        assertTrue("$resumed", resumed in 600_000L until 1_199_500L)

        // With 1_200_000 passed for e3, its record at 1_199_500 is 500 below that value, inside
        // the last second, so playback must start near the beginning.
        playback.playEpisode("p1", "e3", 1_200_000L)
        val restarted = startedAt(playback, "e3")
        assertTrue("$restarted", restarted < 600_000L)
    }
}
