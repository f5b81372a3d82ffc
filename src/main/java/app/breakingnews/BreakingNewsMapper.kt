/*
 * Turns a possibly null BreakingNews payload into a list of Message values by walking its blended
 * stream, dropping null entries and entries without content, and converting the date strings to
 * epoch milliseconds. A private observer adapter forwards LiveData changes to a Kotlin function.
 */
package app.breakingnews

import androidx.lifecycle.Observer
import app.util3.parseDateToCalendar
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.Message
import kotlin.jvm.internal.FunctionAdapter

// Wraps a Kotlin function as a LiveData observer; equality follows the wrapped function.
private class ObserverAdapter<T>(private val func: (T) -> Unit) :
    Observer<T>, FunctionAdapter {
    override fun onChanged(o: T) {
        func(o)
    }

    override fun getFunctionDelegate(): Function<*> = func

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashing the same delegate that equals compares keeps hashCode consistent with equality.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}

object BreakingNewsMapper {
    fun toMessages(news: BreakingNews?): List<Message> {
        // A null at any step of this chain gives null, which the return turns into an empty list.
        val items = news?.data?.blendedStream?.stream?.filterNotNull()
            ?.mapNotNull { it.content }
            ?.map { stream ->
                val modifiedTime = parseDateToCalendar(stream.modifiedTime)?.timeInMillis ?: 0L
                // A missing or unparseable date becomes 0L. For example, an unparseable modified
                // time and a publish date of 1000 give the message time 1000.
                val pubDate = parseDateToCalendar(stream.pubDate)?.timeInMillis ?: 0L
                Message(
                    title = stream.title,
                    // Falls back to the publish date when no modified time is available
                    time = if (modifiedTime == 0L) pubDate else modifiedTime,
                    url = stream.clickThroughUrl?.url ?: stream.canonicalUrl?.url ?: "",
                    thumbnailUrl = stream.thumbnail?.findImageUrl() ?: ""
                )
            }
        return items ?: emptyList()
    }
}
