/*
 * Inflates the banner layout and exposes its root frame and the banner container inside it, which
 * is looked up once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quatador.mobile.client.android.abu.bus.R

/** View binding of res/layout/fragment_banner.xml. */
class FragmentBannerBinding private constructor(val root: FrameLayout) {
    /**
     * The !! throws at construction if the layout has no banner_container.
     */
    val bannerContainer: FrameLayout = root.findViewById<FrameLayout>(R.id.banner_container)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBannerBinding =
            FragmentBannerBinding(inflater.inflate(R.layout.fragment_banner, parent, attachToParent) as FrameLayout)
    }
}
