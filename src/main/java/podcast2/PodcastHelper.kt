/*
 * Connects the app to the podcast SDK. setup builds one adapter for each hook the SDK asks for:
 * image loading, navigation, data source, toasts, error views, analytics, sign-in and cookies. It
 * passes them to SdkInitializer along with the network, region and UI settings. It then registers
 * an activity callback that pauses playback on chosen screens and sends the current user to the
 * SDK. The remaining public functions forward straight to PctSdk, and refreshAccount can be called
 * again to change the user the SDK sees.
 */
package podcast2

import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Size
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import app.bus.api.AppConfig
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.platform.phoenix.core.Account2
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import app.settings.EmptyImageTarget
import app.settings.ImageConfig
import app.settings.ImageLoader as ImageFetcher
import app.settings.SettingsHelper
import app.settings.UserAgent
import java.lang.ref.WeakReference
import java.net.HttpCookie
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import app.estimation.CurrentActivityTracker
import app.estimation.NoOpActivityCallbacks
import app.podcast.model.DiscoverModule
import app.podcast.model.Region2
import app.podcast.model.UserProfile
import app.pageconfig.PctUiConfig
import app.pageconfig.ClickDelegate
import app.pageconfig.CommonPageConfig
import app.pageconfig.ConfigResult
import app.pageconfig.CookiesProvider
import app.pageconfig.DiscoverPageConfig
import app.pageconfig.ErrorViewCreator
import app.pageconfig.ImageLoader
import app.pageconfig.NetworkConfig
import app.pageconfig.PctSdk
import app.pageconfig.SignInNavigator
import app.pageconfig.ToastMessageDelegate
import app.pageconfig.TrackDelegate
import podcast.R.drawable as DrawableIds
import podcast.R.style as Styles
import app.config2.SdkInitializer
import oathanalytics.AnalyticsSender
import podcast.tracking.ScreenId
import app.util3.ToastAction
import app.util3.showToastByFlag
import app.util3.forceDarkMode
import app.util3.openUri
import app.util3.yi13nSend

object PodcastHelper {

    /**
     * The values are lowercase so they can be compared with the lowercased first path segment in
     * handleDeepLink.
     */
    enum class PodcastPage(val value: String) {
        Discovery("discovery"),
        PodcastList("podcast"),
        Audio("audio")
    }

    /**
     * The context passed in is ignored. Sign-in starts from whichever activity the tracker
     * reports, and if there is none, nothing happens.
     */
    internal class SignInLauncher: SignInNavigator{
        override fun signIn(context: Context) {
            CurrentActivityTracker.getCurrentActivity()?.let {
                AccountManager2.getInstance(it.applicationContext).signIn(it)
            }
        }
    }

    private class PodcastCookieProvider(private val context: Context) : CookiesProvider {

        /**
         * Returns null when no account is signed in.
         */
        override fun getCookies(): List<HttpCookie>? {
            return AccountManager2.getInstance(context).getCurrentAccount(context)?.getCookies()
        }
    }

    /**
     * The view is held through a weak reference, so a pending load does not keep it alive.
     * Callbacks receive null for the view once it has been collected, and always receive null for
     * preloads.
     */
    private class ImageLoadTarget(view: ImageView?, private val callback: ImageLoader.Callback?): EmptyImageTarget<Drawable>() {
        private val viewRef = if (view != null) WeakReference(view) else null

        override fun onLoadFailed(errorDrawable: Throwable?) {
            callback?.onError(viewRef?.get(), errorDrawable)
        }

        override fun onResourceReady(
            view: ImageView?,
            resource: Drawable
        ) {
            // The callback gets a null bitmap when the loaded drawable is not a BitmapDrawable.
            callback?.onSuccess(
                viewRef?.get(),
                (resource as? BitmapDrawable)?.bitmap
            )
        }
    }

    internal class PodcastImageLoader: ImageLoader {
        override fun loadImage(
            url: String?,
            imageView: ImageView?,
            overrideWidth: Float?,
            fallbackDrawable: Drawable?,
            callback: ImageLoader.Callback?
        ) {
            // A null URL returns at once, and neither callback is called.
            if (url == null) { return }

            // With a view, the image is loaded into it; without one, it is only preloaded. A null
            // overrideWidth becomes 0, and a fractional width is truncated, so 120.7 becomes 120.
            if (imageView != null) {
                ImageFetcher.loadUrl(url, imageView, ImageConfig(
                    fallbackDrawable, overrideWidth?.toInt()?:0), ImageLoadTarget(imageView, callback))
            } else {
                ImageFetcher.preload(url, Size(0, 0), ImageConfig(
                    fallbackDrawable, overrideWidth?.toInt()?: 0), ImageLoadTarget(null, callback))
            }
        }
    }

    private class PodcastNavigation(applicationContext: Context) : ClickDelegate {

        private val context: Context
        private val accountManager: AccountManager2

        init {
            context = applicationContext
            accountManager = AccountManager2.getInstance(applicationContext)
        }

        /**
         * The callback runs only when someone is signed in, and always with true. Otherwise
         * sign-in is started on the current activity and the callback is never invoked.
         */
        override fun onResult(callback: (Boolean) -> Unit) {
            val currentAccount = accountManager.getCurrentAccount(context)
            if (currentAccount != null) {
                callback(true)
            } else {
                CurrentActivityTracker.getCurrentActivity()?.let {
                    accountManager.signIn(it)
                }
            }
        }

        /**
         * Only URLs that URLUtil accepts as http or https are opened. Parse failures are
         * swallowed, and nothing opens if no activity is being tracked.
         */
        override fun onScreen(url: String) {
            val uri = try {
                if (URLUtil.isNetworkUrl(url)) {
                    Uri.parse(url)
                }else{
                    null
                }
            } catch (ignore: Exception){
                null
            }

            val activity = CurrentActivityTracker.getCurrentActivity()
            if (uri != null && activity != null) {
                activity.openUri(uri)
            }
        }

        override fun onAction(podcastId: String, podcastTitle: String) {

        }

        override fun onLinkClick(
            podcastId: String,
            podcastTitle: String,
            episodeId: String,
            episodeTitle: String
        ) {
        }
    }

    internal class ErrorViewFactory: ErrorViewCreator {

        /**
         * The context returned by forceDarkMode is wrapped in the podcast theme, so the error
         * layout inflates with those styles.
         */
        override fun createView(context: Context): ErrorFrameLayout {
            return PodcastErrorView(context.forceDarkMode().let {
                ContextThemeWrapper(it, Styles.podcastTheme)
            })
        }

    }

    class PodcastMessageDisplay: ToastMessageDelegate {

        override fun showToast(context: Context, view: View, type: ToastMessageDelegate.ToastType, info: ToastMessageDelegate.ToastInfo) {
            // The toast needs a tracked activity and is silently dropped without one. Both success
            // types show as success. An action button appears only when actionLabel is set.
            CurrentActivityTracker.getCurrentActivity()?.let { activity ->
                activity.showToastByFlag(
                    info.message,
                    isSuccess = type == ToastMessageDelegate.ToastType.SUCCESS_POSITIVE || type == ToastMessageDelegate.ToastType.SUCCESS_NEGATIVE,
                    anchorView = null,
                    action = info.actionLabel?.let {
                        ToastAction(it) {
                            invokeCallback(info)
                        }
                    }
                )
            }
        }

        /**
         * Tapping the toast action does nothing if info carries no action.
         */
        private fun invokeCallback(info: ToastMessageDelegate.ToastInfo) {
            info.action?.invoke()
        }
    }

    internal class PodcastTelemetry : TrackDelegate {
        override fun trackEvent(
            eventName: String,
            performerAllowed: Boolean,
            espId: Long,
            params: Map<String, Any>
        ) {
            // Every parameter value is sent as its toString() form, so the Int 3 becomes "3".
            AnalyticsSender.sendEvent(
                eventName,
                performerAllowed,
                espId,
                params.mapValues { it.value.toString() })
        }

        override fun trackPageView(
            eventName: String,
            performerAllowed: Boolean,
            espId: Long,
            params: Map<String, Any>
        ) {
            AnalyticsSender.sendPageView(
                eventName,
                performerAllowed = performerAllowed,
                espId = espId,
                params = params.mapValues { it.value.toString() })
        }

        /**
         * Each screen the SDK reports on is mapped to the app's analytics space id for that
         * screen.
         */
        override fun getCounters(): Map<ScreenId, Long> {
            return mapOf(
                ScreenId.MINI_PLAYER to SpaceId.PodcastMiniPlayer.getSpaceId(),
                ScreenId.DISCOVERY_PAGE to SpaceId.PodcastDiscover.getSpaceId(),
                ScreenId.PODCAST_PAGE to SpaceId.PodcastSinglePage.getSpaceId(),
                ScreenId.EPISODE_PAGE to SpaceId.PodcastEpisodePage.getSpaceId(),
                ScreenId.MY_FOLLOW_PAGE to SpaceId.PodcastMyFollowPage.getSpaceId(),
                ScreenId.SEARCH_ASSIST_PAGE to SpaceId.PodcastSearchAssistPage.getSpaceId(),
                ScreenId.SEARCH_RESULT_PAGE to SpaceId.PodcastSearchResultPage.getSpaceId()
            )
        }
    }

    // Pauses the podcast while one of the disabled pages is shown and resumes it on the next other page.
    class PodcastActivityLifecycle(private val disablePodcastPages: Set<Class<out Activity>>) : NoOpActivityCallbacks() {

        /**
         * This is set only when this callback did the pausing. That way a later resume undoes only
         * its own pause and never restarts audio the user stopped.
         */
        private var pausedByPage = false

        /**
         * Matching uses the exact activity class, so subclasses of a listed page do not count. For
         * example, resuming a listed page while audio plays pauses it and sets the flag, and
         * resuming any unlisted page afterwards resumes playback and clears the flag. Moving
         * between two listed pages keeps playback paused.
         */
        override fun onActivityResumed(activity: Activity) {
            if (disablePodcastPages.contains(activity.javaClass)) {
                if (PctSdk.isPlaying()) {
                    PctSdk.pause()
                    pausedByPage = true
                }
            } else if (pausedByPage) {
                PctSdk.resume()
                pausedByPage = false
            }
        }
    }

    @JvmStatic
    fun initialize() {
        PctSdk.refreshFeed()
    }

    private fun createSignInAction() = SignInLauncher()

    /**
     * The application context is stored instead of the caller's context, so these long-lived
     * adapters do not hold on to an activity.
     */
    private fun createCookieProvider(context: Context): CookiesProvider = PodcastCookieProvider(context.applicationContext)
    private fun createNavigation(context: Context) = PodcastNavigation(context.applicationContext)

    private fun createImageLoader(): ImageLoader = PodcastImageLoader()

    private fun createAnalytics(): TrackDelegate {
        return PodcastTelemetry()
    }

    /**
     * Pairs the podcast config read from settings with the app's podcast drawable resource.
     */
    private fun createDataSource(context: Context): ConfigResult {
        return ConfigResult(
            SettingsHelper(context).getPodcastConfig(),
            DrawableIds.podcastImage
        )
    }

    private fun createMessageDisplay(): ToastMessageDelegate {
        return PodcastMessageDisplay()
    }

    private fun createErrorViewFactory(): ErrorViewCreator {
        return ErrorViewFactory()
    }

    internal class SearchClickListener: DiscoverPageConfig.EventHandler{
        override fun onSearchClick() {
            // Search clicks on the discover page are sent as an event tagged with the discover
            // space id.
            yi13nSend("podcast_searchclick") {
                trackPodcastDiscover(this)
            }
        }

        private fun trackPodcastDiscover(send: ViewEvent) {
            send.setSpaceId(SpaceId.PodcastDiscover)
        }
    }

    /**
     * Creates the SDK with the adapters above and registers the pause/resume lifecycle callback.
     * The cast to Application holds because the application context is used. Finally it pushes the
     * signed-in user.
     */
    fun setup(
        context: Context,
        disablePodcastPages: Set<Class<out Activity>>
    ) {
        val applicationContext = context.applicationContext

        val instance = SdkInitializer()
        // The host comes from the bus.podcast.url system property when it is set, and falls back
        // to AppConfig.baseUrl otherwise. The UI config uses a carousel channel layout, puts
        // recently played below the first editorial module and turns dark mode off.
        instance.initialize(applicationContext,
            NetworkConfig(
                userAgent = UserAgent.agent,
                host = System.getProperty("bus.podcast.url") ?: AppConfig.baseUrl,
                nameSpace = "busapp",
            ),
            createImageLoader(),
            createNavigation(applicationContext),
            createDataSource(applicationContext),
            createMessageDisplay(),
            createErrorViewFactory(),
            createAnalytics(),
            createSignInAction(),
            createCookieProvider(applicationContext),
            Region2.TW,
            PctUiConfig(DiscoverPageConfig(
                DiscoverPageConfig.ChannelLayoutType.Carousel,
                DiscoverPageConfig.RecentPlayedModulePosition.BelowFirstEditorialModule,
                true,
                SearchClickListener()
            ),
                CommonPageConfig(
                    isDarkMode =  false
                    )
            )
        )

        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            PodcastActivityLifecycle(disablePodcastPages)
        )

        // Sends the account that is signed in now, or the none profile, so the SDK starts with the
        // correct user.
        refreshAccount(AccountManager2.getInstance(context).getCurrentAccount(context))
    }

    fun openPodcast(context: Context, podcastId: String, autoPlay: Boolean) {
        PctSdk.subscribe(context, podcastId, autoPlay)
    }

    fun openEpisode(context: Context, podcastId: String, episodeId: String, autoPlay: Boolean) {
        PctSdk.playEpisode(context, podcastId, episodeId, autoPlay)
    }

    fun openDiscovery(context: Context) {
        PctSdk.openSettings(context)
    }

    /**
     * A null URI does nothing. Otherwise the first path segment is lowercased, so "/Discovery/x"
     * gives "discovery". Both branches open discovery, so every non-null URI leads there.
     */
    fun handleDeepLink(context: Context, uri: Uri?) {
        if (uri == null) {
            return
        }
        when (uri.pathSegments?.getOrNull(0)?.lowercase(Locale.getDefault())) {
            PodcastPage.Discovery.value -> {
                openDiscovery(context)
            }
            else -> {
                openDiscovery(context)
            }
        }
    }

    fun refreshAccount(currentAccount: Account2?) {
        // A missing account maps to UserProfile.getNone(), and a present one to a profile built
        // from its guid.
        PctSdk.setUser(if (currentAccount != null) UserProfile(currentAccount.getGuid()) else UserProfile.getNone())
    }

    suspend fun getModule(espId: Int): List<DiscoverModule>? {
        // Any exception from the delegate except cancellation yields null, the same result as
        // having no delegate.
        return try {
            PctSdk.delegate?.getModule(espId)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops. Catching it under
            // Exception would turn a cancelled call into a normal null result.
            throw ce
        } catch (ce: Exception) {
            null
        }
    }
}
