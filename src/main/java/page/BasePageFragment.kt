package page

import androidx.fragment.app.Fragment
import app.uistate.DefaultPodcastUiState
import app.uistate.PodcastUiState
import podcast.PodcastNavigator

/**
 * A page of the podcast screens: while it is resumed, the mini player knows which page is shown,
 * and its screen view is logged.
 */
abstract class BasePageFragment : Fragment() {

    open fun createState(): PodcastUiState = DefaultPodcastUiState()

    open fun createUiState(): PodcastUiState = createState()

    open fun getScreenParams(): PodcastUiState = createUiState()

    open fun getPodcastRequest(): PodcastUiState = getScreenParams()

    open fun logScreen() {}

    open fun onRetry() {}

    open fun trackScreenView() = logScreen()

    open fun logScreenViewIfNotResult() = trackScreenView()

    override fun onResume() {
        super.onResume()
        PodcastNavigator.postUiState(getPodcastRequest())
        logScreenViewIfNotResult()
    }

    override fun onPause() {
        super.onPause()
        PodcastNavigator.postUiState(null)
    }
}

typealias BaseTrackingFragment = BasePageFragment
