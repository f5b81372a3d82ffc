/*
 * Holds the single global PctConfig and routes app calls to the first submodule of the matching
 * type in config.subModules. init must run before any member that reads sConfig, because reading
 * it uninitialized throws; later init calls are ignored. User state enters through setUser into
 * one shared LiveData handed to each PctLiveData submodule. Playback control goes through
 * MediaPlaybackController.
 */
package app.pageconfig

import android.content.Context
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.common.ConnectivityUtil
import app.network2.JsonHttpClientFactory
import app.podcast.model.UserProfile
import app.submodule.PctFeature
import app.submodule.PctFeed
import app.submodule.PctHelper
import app.submodule.PctLiveData
import app.submodule.PCTUi as PctUi
import app.uistate.PodcastUiState
import playback.MediaPlaybackController

object PctSdk {
    lateinit var sConfig: PctConfig

    private var helper: PctHelper? = null
    private val userLiveData = MutableLiveData<UserProfile>()

    fun init(config: PctConfig) {
        // Only the first config is kept; a second init with a different config is silently
        // ignored.
        if (::sConfig.isInitialized) return
        sConfig = config

        ConnectivityUtil.init(config.context, false)

        JsonHttpClientFactory.init(
            config.context,
            config.networkConfig.userAgent,
            {
                // A null from the cookies provider is passed on as an empty list.
                config.cookiesProvider.getCookies() ?: emptyList()
            },
            null
        )

        // Only the first PctFeed's helper is kept; delegate returns null when there is none.
        helper = config.subModules.filterIsInstance<PctFeed>().firstOrNull()?.getHelper()

        // Each PctLiveData gets the same userLiveData instance, so setUser reaches all of them.
        for (subModule in config.subModules) {
            if (subModule is PctLiveData) {
                subModule.init(userLiveData)
            }
        }
    }

    val config: PctConfig
        get() = sConfig

    fun config(): PctConfig = sConfig

    fun instance(): PctSdk = this

    val delegate: PctHelper?
        get() = helper

    val liveData: LiveData<PodcastUiState?>?
        get() = sConfig.subModules.filterIsInstance<PctUi>().firstOrNull()?.getUiStateLiveData()

    fun isEnabled(): Boolean {
        return sConfig.subModules.filterIsInstance<PctFeature>().firstOrNull()?.isEnabled() ?: false
    }

    fun onAppStart() {
        sConfig.subModules.filterIsInstance<PctFeature>().firstOrNull()?.onAppStart()
    }

    fun refreshFeed() {
        sConfig.subModules.filterIsInstance<PctFeed>().firstOrNull()?.refresh()
    }

    fun resetState() {
        sConfig.subModules.filterIsInstance<PctFeature>().firstOrNull()?.resetState()
    }

    fun setUser(user: UserProfile) {
        // Setting value is only allowed on the main thread, so other threads use postValue, which
        // applies later. As a result, isLoggedIn can still see the old user right after a
        // background call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            userLiveData.value = user
        } else {
            userLiveData.postValue(user)
        }
    }

    /**
     * Returns false before any user is set, and also when the user equals UserProfile.empty().
     */
    fun isLoggedIn(): Boolean = userLiveData.value?.let { it != UserProfile.empty() } ?: false

    fun playEpisode(context: Context, podcastId: String, episodeId: String, isFavorite: Boolean = false) {
        sConfig.subModules.filterIsInstance<PctUi>().firstOrNull()?.playEpisode(context, podcastId, episodeId, isFavorite)
    }

    fun subscribe(context: Context, podcastId: String, isSubscribed: Boolean = false) {
        sConfig.subModules.filterIsInstance<PctUi>().firstOrNull()?.subscribe(context, podcastId, isSubscribed)
    }

    fun openLibrary(context: Context) {
        sConfig.subModules.filterIsInstance<PctUi>().firstOrNull()?.openLibrary(context)
    }

    fun openSettings(context: Context) {
        sConfig.subModules.filterIsInstance<PctUi>().firstOrNull()?.openSettings(context)
    }

    fun isPlaying(): Boolean =
        MediaPlaybackController.getInstance(sConfig.context).playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * togglePlayPause is guarded by a state check, so pause and resume each act only from the
     * state they are meant to leave.
     */
    fun pause() {
        if (isPlaying()) {
            MediaPlaybackController.getInstance(sConfig.context).togglePlayPause()
        }
    }

    fun resume() {
        val controller = MediaPlaybackController.getInstance(sConfig.context)
        if (controller.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED) {
            controller.togglePlayPause()
        }
    }
}
