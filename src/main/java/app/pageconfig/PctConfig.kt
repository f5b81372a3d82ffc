package app.pageconfig

import android.content.Context
import app.podcast.model.Region2
import app.submodule.SubModule

/**
 * PctSdk.init keeps only the first config it receives. Later configs are ignored, so this one
 * stays in use.
 */
class PctConfig(
    val context: Context,
    val subModules: Set<SubModule>,
    val networkConfig: PCTNetworkConfig,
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
)
