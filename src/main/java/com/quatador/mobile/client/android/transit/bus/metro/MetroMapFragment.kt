/*
 * Shows a metro line's route map as a zoomable image, with a loader that is hidden once the image
 * loads. The constructor stores the line, and onViewCreated reads it back through getMetro() to
 * set the zoom limits and choose the map URL. Only the Taoyuan Airport line gets extra control
 * padding and a floating button. After layout, that button's size and margin are pushed into the
 * zoom view as bottom padding, and a tap opens a timetable page and sends an analytics event. The
 * tab strip is hidden, and page selection does nothing.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.analytics2.EventParam
import app.analytics2.SpaceId
import app.settings.ImageConfig
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.util3.dpToPx as dpToPxDefault
import app.util3.doOnGlobalLayout
import app.util3.loadUrlInto
import app.util3.resourceToPixelSize
import app.util3.yi13nSend
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import com.quatador.mobile.client.android.transit.bus.ui.view.ZoomImageView

class MetroMapFragment : MetroFragment {
    private lateinit var zoomMapView: ZoomImageView
    private lateinit var loader: BusMangoLoader
    private lateinit var ctaButton: FloatingActionButton

    /**
     * minScale is the upper bound passed to setScaleRange, and maxScale is assigned to the view's
     * own maxScale property.
     */
    private val minScale = 2.5f
    private val maxScale = 4.0f

    constructor() : super()

    constructor(metro: MetroLine) : super(metro)

    /**
     * Computes twice the sum of the dimension resource and 8dp; with 24px and 8dp at density 2
     * (16px) that is (24 + 16) * 2 = 80f. It falls back to 0f when the fragment has no context.
     */
    private fun calculateExtraPadding() = context?.let {
        (resourceToPixelSize(DimenRes.map_extra_padding, it).toFloat() + dpToPxDefault(8)) * 2
    } ?: 0f

    private fun loadMapImage(src: String) {
        // keepOriginalSize asks the loader not to downscale the map, so zooming in keeps detail.
        // On error the loader stays visible.
        zoomMapView.loadUrlInto(src, ImageConfig(keepOriginalSize = true)) { _, e ->
            if (e == null) {
                // Hide the loader once the image has loaded.
                loader.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragment_metro_map, container, false)

        zoomMapView = view.findViewById(ViewIds.metro_map_image)
        loader = view.findViewById(ViewIds.mango_loader)
        ctaButton = view.findViewById(ViewIds.cta_button)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null line compares unequal here, so it takes the no-button branch and gets no padding.
        val isTaoyuanAirport = getMetro() == MetroLine.TAOYUAN_AIRPORT
        val controlsPadding = if (isTaoyuanAirport) calculateExtraPadding() else 0f

        getMetro()?.let { line ->
            zoomMapView.apply {
                viewMode = ZoomImageView.ViewMode.ASPECT_SCALE
                setScaleRange(1.0f, minScale)
                setControlsPadding(controlsPadding)
                this.maxScale = this@MetroMapFragment.maxScale
            }
            // Throws if the line has no map image URL.
            loadMapImage(requireNotNull(line.mapImageUrl()))
        }

        if (!isTaoyuanAirport) {
            ctaButton.visibility = View.GONE
        } else {
            // The button's height and margins are only known after layout. The isAdded check skips
            // the work if the fragment was detached before the callback ran.
            ctaButton.doOnGlobalLayout {
                if (!isAdded) return@doOnGlobalLayout
                val buttonBottomMargin = (ctaButton.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                // Example: a 32px margin, a 112px button and 16dp at density 2 (32px) give 176px
                // of bottom padding, so the map can scroll clear of the button.
                zoomMapView.setExtraYPadding(buttonBottomMargin + ctaButton.height + dpToPxDefault(16))
            }
            ctaButton.setOnClickListener {
                BrowserActivity.openCustomTitle(
                        requireActivity(),
                        "",
                        "https://www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/timetable-search.php",
                        false,
                        null,
                        false)

                // Sent after the browser is launched, under the route space with display
                // "timetable".
                yi13nSend("mrt_tymetro") {
                    setSpaceId(SpaceId.MRTRoute)
                    extras {
                        putFromPathKey(EventParam.DISPLAY, "timetable")
                    }
                }
            }
        }
    }

    override fun showTab(metroTab: MetroTab) {
        // This fragment has no tabs of its own, so the shared tab strip is hidden whenever it is
        // shown.
        metroTab.visibility = View.GONE
    }

    override fun selectPage(position: Int) {
        // Do nothing.
    }

    companion object {
        fun newInstance(metro: MetroLine) = MetroMapFragment(metro)
    }
}
