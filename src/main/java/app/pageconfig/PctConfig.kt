/*
 * Bundles the dependencies the Pct module needs, and PctSdk.init stores it once. Many members are
 * aliases that return one underlying object under another name: for example, delegate,
 * subscription, hostActions and urlHandler all return clickDelegate.
 */
package app.pageconfig

import android.content.Context
import app.podcast.model.Region2
import app.submodule.SubModule

class PctConfig(
    val context: Context,
    val subModules: Set<SubModule>,
    val networkConfig: NetworkConfig,
    val imageLoader: ImageLoader,
    val clickDelegate: ClickDelegate,
    val resourcesConfig: ConfigResult,
    val toastMessageDelegate: ToastMessageDelegate,
    val viewFactory: PctViewFactory,
    val trackDelegate: TrackDelegate,
    val accountDelegate: AccountDelegate,
    val cookiesProvider: CookiesProvider,
    val region: Region2,
    val uiConfig: PctUiConfig
) {
    val delegate: ClickDelegate get() = clickDelegate
    val subscription: ClickDelegate get() = clickDelegate
    val hostActions: ClickDelegate get() = clickDelegate
    val urlHandler: ClickDelegate get() = clickDelegate

    val emptyViewProvider: PctViewFactory get() = viewFactory
    val emptyViewFactory: PctViewFactory get() = viewFactory
    fun getErrorViewProvider(): PctViewFactory = viewFactory

    val signInNavigator: AccountDelegate get() = accountDelegate

    val environment: NetworkConfig get() = networkConfig
    val apiConfig: NetworkConfig get() = networkConfig
    fun environment(): NetworkConfig = networkConfig

    val pages: PctUiConfig get() = uiConfig
    val discoverConfig: PctUiConfig get() = uiConfig

    /**
     * The theme is built on first access and then reused, so there is one PctTheme per config.
     */
    val theme: PctTheme by lazy { PctTheme(context) }
    fun getThemeConfig(): PctTheme = theme

    /**
     * Unlike theme, a new PctFeatures is built on every read, taking showShareButton from
     * uiConfig.common.
     */
    val features: PctFeatures get() = PctFeatures(uiConfig.common.showShareButton)

    fun applicationContext(): Context = context
    /**
     * Returns the user agent string from networkConfig, not a separately configured name.
     */
    fun appName(): String = networkConfig.userAgent
}
