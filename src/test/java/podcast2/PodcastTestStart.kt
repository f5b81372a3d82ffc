package podcast2

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import app.pageconfig.ClickDelegate
import app.pageconfig.CommonPageConfig
import app.pageconfig.ConfigResult
import app.pageconfig.CookiesProvider
import app.pageconfig.DiscoverPageConfig
import app.pageconfig.ImageLoader
import app.pageconfig.NetworkConfig
import app.pageconfig.PctConfig
import app.pageconfig.PctSdk
import app.pageconfig.PctUiConfig
import app.pageconfig.PctViewFactory
import app.pageconfig.SignInNavigator
import app.pageconfig.ToastMessageDelegate
import app.pageconfig.TrackDelegate
import app.podcast.model.Region2
import buildinfo.BuildType
import podcast.tracking.ScreenId

/**
 * Sets up the podcast feature the way the app's start does.
 */
object PodcastTestStart {
    fun start(context: Context) {
        PodcastTestServer.connect(context)
        if (runCatching { PctSdk.config }.isSuccess) return
        PctSdk.init(PctConfig(
            context.applicationContext,
            setOf(BuildType()),
            NetworkConfig("test", System.getProperty("bus.podcast.url")!!, "busapp"),
            object : ImageLoader {
                override fun loadImage(url: String?, view: ImageView?, ratio: Float?, placeHolder: Drawable?, callback: ImageLoader.Callback?) {}
            },
            object : ClickDelegate {
                override fun onScreen(screenId: String) {}
                override fun onAction(screenId: String, action: String) {}
                override fun onResult(callback: (Boolean) -> Unit) = callback(true)
                override fun onLinkClick(url: String, source: String, title: String, moduleId: String) {}
            },
            ConfigResult(null, 0),
            object : ToastMessageDelegate {
                override fun showToast(context: Context, view: View, status: ToastMessageDelegate.ToastType, message: ToastMessageDelegate.ToastInfo) {}
            },
            object : PctViewFactory {
                override fun createView(context: Context) = object : com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout(context) {
                    override fun onErrorChanged(error: app.podcast.model.PodcastError) {}
                }
            },
            object : TrackDelegate {
                override fun trackEvent(name: String, mustSend: Boolean, eventPageId: Long, customDimension: Map<String, Any>) {}
                override fun trackPageView(name: String, mustSend: Boolean, pageViewPageId: Long, customDimension: Map<String, Any>) {}
                override fun getCounters(): Map<ScreenId, Long> = ScreenId.values().associateWith { it.ordinal.toLong() }
            },
            object : SignInNavigator {
                override fun signIn(context: Context) {}
            },
            object : CookiesProvider {
                override fun getCookies() = null
            },
            Region2.TW,
            PctUiConfig(DiscoverPageConfig(), CommonPageConfig())
        ))
    }
}
