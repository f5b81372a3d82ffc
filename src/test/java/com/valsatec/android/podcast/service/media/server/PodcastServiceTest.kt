/*
 * Binds the podcast media browser service to the test server before each test and browses it the
 * way a media client does. onLoadChildren fills a BrowseResult, and browse waits until that result
 * has been sent. The tests cover the root id, the discovery modules, a single podcast, the
 * play-records page built from rows inserted into the database, and media ids that resolve to
 * nothing.
 */
package com.valsatec.android.podcast.service.media.server

import android.app.Application
import android.os.Bundle
import android.os.Process
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.BrowseResult
import androidx.test.core.app.ApplicationProvider
import app.media.id.MediaIds
import app.podcast.DiscoveryModule
import app.podcast.Episode
import app.podcast.Podcast
import app.podcast.database.PodcastDatabaseProvider
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastServiceBinding
import podcast2.PodcastTestServer
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class PodcastServiceTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            TransitServer.url
            PodcastTestServer.start()
        }
    }

    private lateinit var service: PodcastService

    @Before
    fun setUp() {
        val app: Application = ApplicationProvider.getApplicationContext()
        PodcastTestServer.connect(app)
        service = PodcastServiceBinding.bind(app)
    }

    /**
     * onLoadChildren may answer after it returns, so the helper idles until the result is sent and
     * only then reads its value.
     */
    private fun browse(mediaId: String, options: Bundle = Bundle()): BrowseResult<List<MediaItem>> {
        val result = BrowseResult<List<MediaItem>>()
        service.onLoadChildren(mediaId, result, options)
        PodcastTestServer.idleUntil { result.sent }
        return result
    }

    @Test
    fun browsesTheDiscoverModulesAndAPodcast() {
        // The root id is requested for this package with this process's own uid.
        assertEquals("/", service.onGetRoot(service.packageName, Process.myUid(), null)!!.rootId)

        val discovery = browse(MediaIds.createDiscoveryId(2)).value!!
        assertEquals(listOf("Latest episodes", "Shows"), discovery.map { (it as DiscoveryModule).title })

        val podcast = browse(MediaIds.createPodcastId("p1")).value!!.single() as Podcast
        assertEquals("City Transit Talk", podcast.title)
        assertEquals(3, podcast.episodesResult!!.episodes.size)
    }

    @Test
    fun playRecordsPageListsTheEpisodesLastPlayedFirst() {
        val dao = PodcastDatabaseProvider.getDatabase(service).podcastDao()
        // The inserts run on another thread, and join waits for both, so the records exist before
        // the page is browsed.
        Thread {
            dao.insert(EpisodePlayedRecord("p2", "e1", 5_000L, 1L))
            dao.insert(EpisodePlayedRecord("p1", "e3", 9_000L, 2L))
        }.apply { start(); join() }

        // The bundle's offset 0 and page size 10 are the same values passed to
        // createPlayRecordsId.
        val page = browse(MediaIds.createPlayRecordsId(0, 10), Bundle().apply {
            putInt("key_page_next_offset", 0)
            putInt("key_page_size", 10)
        }).value!!
        assertEquals(listOf("Stop names", "The old station"), page.map { (it as Episode).title })
    }

    @Test
    fun unknownOrIncompleteMediaIdsAnswerNull() {
        // An unknown id is still answered, just with a null value; the second call is a separate
        // request.
        assertTrue(browse("zz_1").sent)
        assertNull(browse("zz_1").value)
        // A known podcast asked for an episode id it doesn't have also answers null.
        assertNull(browse(MediaIds.createEpisodeId("p1", "nope")).value)
    }
}
