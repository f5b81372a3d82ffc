/*
 * Puts an Android ad banner view into Compose and stacks it under any content. BusBannerAd creates
 * and loads the view once, in the factory. It reports the view's height through onPositioned,
 * calls trackAdRequest from update while that flag is set, and destroys the view on release.
 * BusBannerColumn adds the banner as a second slot only when a config is given, and lays out both
 * slots with BannerColumnMeasurePolicy.
 */
package app.ui2

import ads.AdUnitResolver.Scenario as AdSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import ads.AdConfig
import app.util3.resourceToPixelSize

@Composable
fun BusBannerAd(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    height: Int = -1,
    adSize: AdSize = AdSize.Default,
    trackAdRequest: Boolean = false,
    onPositioned: ((Int) -> Unit)? = null,
) {
    // The factory runs only when the view is created, so later changes to visible, height or
    // adSize do not reload the banner.
    AndroidView(
        factory = { context ->
            val view = AdBannerView(context)
            // A placeholder height is only reserved while the banner is visible.
            view.load(
                if (visible) resourceToPixelSize(AdBannerView.marginResId, context) else 0,
                height,
                adSize
            )
            view
        },
        modifier = modifier.onGloballyPositioned { coordinates ->
            onPositioned?.invoke(coordinates.size.height)
        },
        onRelease = { it.destroy() },
        update = {
            if (trackAdRequest) {
                it.trackAdRequest()
            }
        },
    )
}

@Composable
fun BusBannerColumn(
    modifier: Modifier = Modifier,
    config: AdConfig? = null,
    visible: Boolean = false,
    onPositioned: ((Int) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The content comes first and the optional banner second; the measure policy relies on this order.
    val contents = buildList<@Composable () -> Unit> {
        add(content)
        if (config != null) {
            // The banner's own visibility comes from config.visible, while the column's visible
            // flag only turns on request tracking.
            add {
                BusBannerAd(
                    adSize = config.adSize,
                    visible = config.visible,
                    trackAdRequest = visible,
                    onPositioned = onPositioned,
                )
            }
        }
    }
    // BannerColumnMeasurePolicy is a singleton object, so remember always returns the same policy.
    Layout(
        contents = contents,
        modifier = modifier,
        measurePolicy = remember { BannerColumnMeasurePolicy },
    )
}
