package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.os.Process
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.BrowseResult
import androidx.test.core.app.ApplicationProvider
import app.media.id.MediaIds
import app.notification.PlaybackExtras
import app.podcast.DiscoveryModule
import app.podcast.Episode
import app.podcast.Podcast
import app.podcast.database.PodcastDatabaseProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastTestServer
import podcast2.PodcastTestStart

@RunWith(RobolectricTestRunner::class)
class PodcastServiceTest {

    private lateinit var service: PodcastService

    @Before
    fun setUp() {
        PodcastTestServer.start()
        PodcastTestStart.start(ApplicationProvider.getApplicationContext())
        service = Robolectric.buildService(PodcastService::class.java).create().get()
    }

    private fun browse(mediaId: String, options: Bundle = Bundle()): BrowseResult<List<MediaItem>> {
        val result = BrowseResult<List<MediaItem>>()
        service.onLoadChildren(mediaId, result, options)
        PodcastTestServer.idleUntil { result.sent }
        return result
    }

    @Test
    fun browsesTheTreeAndPlaysAnEpisode() {
        assertEquals("/", service.onGetRoot(service.packageName, Process.myUid(), null)!!.rootId)

        val discovery = browse(MediaIds.createDiscoveryId(2)).value!!
        assertEquals(listOf("Latest episodes", "Shows"), discovery.map { (it as DiscoveryModule).title })

        val podcast = browse(MediaIds.createPodcastId("p1")).value!!.single() as Podcast
        assertEquals("City Transit Talk", podcast.title)
        assertEquals(3, podcast.episodesResult!!.episodes.size)

        val controller = MediaControllerCompat(service, service.sessionToken)
        controller.transportControls.playFromMediaId(
            MediaIds.createEpisodeId("p1", "e2"),
            Bundle().apply { putLong(PlaybackExtras.startPositionKey(), 60_000L) })
        PodcastTestServer.idleUntil {
            controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "New bus lanes"
        }
        assertEquals("New bus lanes", controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    @Test
    fun playRecordsPageListsTheEpisodesLastPlayedFirst() {
        val dao = PodcastDatabaseProvider.getDatabase(service).podcastDao()
        dao.insert(com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord("p2", "e1", 5_000L, 1L))
        dao.insert(com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord("p1", "e3", 9_000L, 2L))

        val page = browse(MediaIds.createPlayRecordsId(0, 10), Bundle().apply {
            putInt("key_page_next_offset", 0)
            putInt("key_page_size", 10)
        }).value!!
        assertEquals(listOf("Stop names", "The old station"), page.map { (it as Episode).title })
    }

    @Test
    fun unknownOrIncompleteMediaIdsAnswerNull() {
        assertTrue(browse("zz_1").sent)
        assertNull(browse("zz_1").value)
        assertNull(browse(MediaIds.createEpisodeId("p1", "nope")).value)
    }
}
