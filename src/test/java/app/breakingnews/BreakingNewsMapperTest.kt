/*
 * Checks how BreakingNewsMapper turns a breaking-news response into Message rows. Entries without
 * content are dropped, missing fields fall back to defaults, and a null response becomes an empty
 * list.
 */
package app.breakingnews

import android.app.Application
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.BreakingNewsData.BlendedStream.Stream
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.Content
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.Link
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.Thumbnail
import com.quatador.mobile.client.android.abu.bus.model.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BreakingNewsMapperTest {
    /**
     * Wraps the given streams in the nested response types that the mapper reads.
     */
    private fun news(vararg streams: Stream) = BreakingNews(
        BreakingNews.BreakingNewsData(BreakingNews.BreakingNewsData.BlendedStream(streams.toList()))
    )

    @Test
    fun dropsEmptyItemsAndFallsBackForTimeLinkAndThumbnail() {
        // Sets the default time zone to UTC for the date parsing below; the setting holds for the
        // whole JVM from here on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val messages = BreakingNewsMapper.toMessages(
            news(
                Stream("ARTICLE", null),
                Stream(
                    "ARTICLE", Content(
                        title = "Route 307 detours",
                        pubDate = "2026-12-15T08:00:00Z",
                        canonicalUrl = Link("http://127.0.0.1/news/1"),
                        thumbnail = Thumbnail(
                            "http://127.0.0.1/original.jpg",
                            listOf(Thumbnail.Resolution("http://127.0.0.1/small.jpg", 100), Thumbnail.Resolution("http://127.0.0.1/large.jpg", 400))
                        )
                    )
                ),
                Stream("ARTICLE", Content(title = "No link", modifiedTime = "bad date"))
            )
        )

        // The stream with null content yields nothing. The second item keeps its link and the
        // 400-wide thumbnail, not the 100-wide one or the original. The third has an unparseable
        // modifiedTime and no link or thumbnail, so it gets time 0 and empty strings.
        assertEquals(
            listOf(
                Message("Route 307 detours", 1797321600000L, "http://127.0.0.1/news/1", "http://127.0.0.1/large.jpg"),
                Message("No link", 0L, "", "")
            ),
            messages
        )
        assertEquals(emptyList<Message>(), BreakingNewsMapper.toMessages(null))
    }
}
