/*
 * Collects caller-supplied delegates and settings, adds a fixed set of four module instances, and
 * passes all of it as one PctConfig to PctSdk.init. The class keeps no state, so each initialize
 * call builds new module objects and a new config, and a second call hands the SDK a second,
 * separate configuration.
 */
package app.config2

import android.content.Context
import buildinfo.BuildType
import fentadex.ForegroundTracker
import app.ids.PodcastServiceModule
import app.podcast.model.Region2
import app.pageconfig.PctUiConfig as ActionItem
import app.pageconfig.ClickDelegate
import app.pageconfig.ConfigResult
import app.pageconfig.CookiesProvider
import app.pageconfig.PctViewFactory
import app.pageconfig.ImageLoader
import app.pageconfig.NetworkConfig
import app.pageconfig.PctConfig
import app.pageconfig.PctSdk
import app.pageconfig.SignInNavigator
import app.pageconfig.ToastMessageDelegate
import app.pageconfig.TrackDelegate
import podcast.PodcastNavigator

class SdkInitializer() {

    fun initialize(
        context:Context,
        networkConfig: NetworkConfig,
        imageLoader: ImageLoader,
        clickDelegate: ClickDelegate,
        resourcesConfig: ConfigResult,
        toastMessageDelegate: ToastMessageDelegate,
        viewFactory: PctViewFactory,
        trackDelegate: TrackDelegate,
        accountDelegate: SignInNavigator,
        cookiesProvider: CookiesProvider,
        region: Region2,
        uiConfig: ActionItem){
        // A set is used, so modules that compare equal would collapse to one entry; all four are
        // new instances on every call.
        val modules = setOf(
            ForegroundTracker(context),
            PodcastServiceModule(),
            PodcastNavigator(),
            BuildType(),
        )
        // Arguments go to PctConfig by position, so their order here must match its constructor.
        PctSdk.init(
            PctConfig(
                context,
                modules,
                networkConfig,
                imageLoader,
                clickDelegate,
                resourcesConfig,
                toastMessageDelegate,
                viewFactory,
                trackDelegate,
                accountDelegate,
                cookiesProvider,
                region,
                uiConfig
            )
        )
    }
}
