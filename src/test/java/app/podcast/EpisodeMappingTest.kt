/*
 * Builds an Episode from JSON and checks its conversion to media-session metadata and to the
 * discover model. It also checks how a play record past the duration is formatted. The helper
 * changes only whether a nested podcast object is present.
 */
package app.podcast

import android.app.Application
import android.support.v4.media.MediaMetadataCompat
import androidx.test.core.app.ApplicationProvider
import app.format.TimeFormatter
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpisodeMappingTest {

    private fun episode(withPodcast: Boolean) = Episode(JSONObject().apply {
        put("id", "e7")
        put("title", "Stop names")
        put("artistName", "Line Seven Studio")
        put("audioUrl", "http://example.test/a.mp3")
        put("duration", 1200)
        put("explicit", false)
        put("url", "http://example.test/e7")
        put("publishDate", "2026-11-16")
        put("podcastId", "p3")
        // The nested podcast object supplies the album and subtitle title; without it the mapping
        // falls back.
        if (withPodcast) put("podcast", JSONObject().put("title", "City Transit Talk"))
    })

    @Test
    fun metadataCarriesTheEpisodeMediaIdAndFallsBackToTheArtist() {
        val known = episode(true).toMediaMetadata()
        // The media id is built from podcastId p3 and id e7.
        assertEquals("ep_p3_e7", known.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        // The JSON audio URL uses http, but the metadata URI is expected with https.
        assertEquals("https://example.test/a.mp3", known.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        assertEquals("City Transit Talk", known.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
        // The duration of 1200 is carried through unchanged.
        assertEquals(1200L, known.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

        val orphan = episode(false).toMediaMetadata()
        // Without a podcast the album is an empty string and the subtitle falls back to
        // artistName.
        assertEquals("", orphan.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        assertEquals("Line Seven Studio", orphan.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
    }

    @Test
    fun discoverModelKeepsThePodcastIdAsItsId() {
        val model = episode(true).toEpisodeModel()
        // model.id is the podcast id p3; the episode id is kept in episodeId.
        assertEquals("p3", model.id)
        assertEquals("e7", model.episodeId)
        assertEquals("City Transit Talk", model.channel)
    }

    @Test
    fun aRecordPlayedPastTheDurationShowsAsPlayed() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val record = EpisodePlayedRecord("p3", "e7", 1290_000L, 0L)
        // The record's 1290_000 exceeds the duration of 1200, and the formatter then returns the
        // word Played instead of a time.
        assertEquals("Played", TimeFormatter.formatRecordTime(context, record, 1200L))
    }
}
