/*
 * Implements PCTUi by starting PCTActivity intents from the caller's context, and relays podcast
 * UI state through one LiveData in the companion, so every navigator instance shares the same
 * state stream.
 */
package podcast

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import app.submodule.PCTUi
import app.uistate.PodcastUiState

class PodcastNavigator : PCTUi {
    companion object {
        /**
         * Starts as null, so observers see null until a state is posted.
         */
        private val uiStateLiveData = MutableLiveData<PodcastUiState?>(null)
        fun getLiveData() : LiveData<PodcastUiState?>{
            return uiStateLiveData
        }
        fun postUiState(state : PodcastUiState?){
            // postValue may be called from any thread; delivery happens on the main thread, and
            // when several posts arrive before dispatch only the last is seen.
            uiStateLiveData.postValue(state)
        }

    }

    override fun openPodcast(context: Context, podcastId: String, fetchSubscription: Boolean) {
        context.startActivity(PCTActivity.createPodcastIntent(context, podcastId, fetchSubscription))
    }

    override fun openLibrary(context: Context) {
        context.startActivity(PCTActivity.createSearchIntent(context))
    }

    override fun openSearch(context: Context) {
        context.startActivity(PCTActivity.createDiscoverIntent(context))
    }

    override fun openEpisode(context: Context, podcastId: String, episodeId: String, fetchSubscription: Boolean) {
        // The factory takes episodeId before podcastId, the reverse of this method's parameter
        // order.
        context.startActivity(PCTActivity.createAudioIntent(context, episodeId, podcastId, fetchSubscription));
    }
    /**
     * Returns the shared companion stream typed as read-only LiveData.
     */
    override fun observeUiState() : LiveData<PodcastUiState?> {
        return getLiveData()
    }
}
