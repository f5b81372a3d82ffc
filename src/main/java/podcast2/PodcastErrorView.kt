/*
 * Shows an empty-state panel that matches the podcast error it is given. The layout is inflated
 * once in the constructor, and each later error sets the icon, title and subtitle of that one
 * empty view and then shows it. Player errors leave the view exactly as it was.
 */
package podcast2

import android.content.Context
import android.view.LayoutInflater
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import podcast.R.layout as LayoutIds
import podcast.R.drawable as DrawableIds
import podcast.R.string as Strings
import podcast.R.id as ViewIds

class PodcastErrorView(context: Context): ErrorFrameLayout(context) {

    private val emptyView: BusEmptyView

    init {
        // Inflating with this as the parent attaches the layout here, so the lookup below finds
        // the empty view inside this frame.
        LayoutInflater.from(context).inflate(LayoutIds.podcastErrorView, this)
        emptyView = findViewById(ViewIds.emptyView)
    }

    /**
     * Each branch builds a new configuration and finishes with show() and apply(), so the last
     * error passed in decides what is displayed. PLAYER_ERROR keeps whatever an earlier error set.
     */
    override fun onErrorChanged(error: PodcastError) {
        when (error.errorCode) {
            PodcastErrorCode.PLAYER_ERROR -> {
                // nothing is shown for player errors
            }
            PodcastErrorCode.NO_INTERNET -> {
                emptyView.builder()
                    .withIconRes(DrawableIds.noInternetImage)
                    .withTitle(context.getString(Strings.noInternetTitle))
                    .withSubtitle(context.getString(Strings.noInternetMessage))
                    .show()
                    .apply()
            }
            // These three codes share the no-content icon. Only NO_FOLLOWED_ITEMS gets its own
            // text; NO_CONTENT and SEARCH_NO_MATCHED_ITEMS both use the no-content title and
            // message.
            PodcastErrorCode.NO_CONTENT,
            PodcastErrorCode.NO_FOLLOWED_ITEMS,
            PodcastErrorCode.SEARCH_NO_MATCHED_ITEMS -> {
                val title = if (error.errorCode == PodcastErrorCode.NO_FOLLOWED_ITEMS) {
                    Strings.noFollowedTitle
                } else {
                    Strings.noContentTitle
                }

                val content = if (error.errorCode == PodcastErrorCode.NO_FOLLOWED_ITEMS) {
                    Strings.noFollowedMessage
                } else {
                    Strings.noContentMessage
                }

                emptyView.builder()
                    .withIconRes(DrawableIds.noContentImage)
                    .withTitle(context.getString(title))
                    .withSubtitle(context.getString(content))
                    .show()
                    .apply()
            }
            PodcastErrorCode.API_REQUEST_ERROR -> {
                emptyView.builder()
                    .withIconRes(DrawableIds.apiErrorImage)
                    .withTitle(context.getString(Strings.apiErrorTitle))
                    .withSubtitle(context.getString(Strings.apiErrorMessage))
                    .show()
                    .apply()
            }
        }
    }
}
