/*
 * Hosts one ad banner view inside the inflated layout's container. Its settings (padding flag,
 * background color, ad scenario) travel in the arguments bundle, filled either by newInstance or,
 * for fragments declared in XML, by onInflate from styled attributes. onActivityCreated reads them
 * with defaults, creates and loads the banner and records an ad request. onPause and onResume
 * forward to the banner, and onDestroyView destroys it and drops the binding.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import ads.AdUnitResolver as BusAdEventListener
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import databinding.FragmentBannerBinding
import app.config.RemoteConfig
import app.resources2.ColorResources
import app.resources2.StyleableIds
import app.util3.resourceToPixelSize

class BannerFragment : Fragment() {

    private var bannerView: AdBannerView? = null
    private var scenario: BusAdEventListener.Scenario = BusAdEventListener.Scenario.Default
    private var binding: FragmentBannerBinding? = null

    /**
     * Any exception, including requireContext throwing while no context is attached, falls back to
     * Color.WHITE.
     */
    private fun resolveBackgroundColor() = try {
        ContextCompat.getColor(requireContext(), ColorResources.defaultBackground)
    } catch (e: Exception) {
        Color.WHITE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the context is null, ignore other operations
        context?.let {
            binding?.bannerContainer?.let { container ->
                val enablePadding = arguments?.get(BUNDLE_KEY_ENABLE_PADDING) as? Boolean ?: true
                @ColorInt val backgroundColor =
                    arguments?.get(BUNDLE_KEY_BACKGROUND_COLOR) as? Int ?: resolveBackgroundColor()
                scenario = arguments?.getSerializable(BUNDLE_KEY_SCENARIO_TYPE) as? BusAdEventListener.Scenario
                    ?: BusAdEventListener.Scenario.Default
                bannerView = AdBannerView(it).also { v ->
                    container.addView(v)
                    // With padding on, the first load argument is the pixel size of
                    // AdBannerView.MIN_BANNER_HEIGHT; with padding off it is 0.
                    val widthPx = if (enablePadding) resourceToPixelSize(AdBannerView.MIN_BANNER_HEIGHT, it) else 0
                    v.load(widthPx, backgroundColor, scenario)
                    v.trackAdRequest()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the host activity's window pixel format to translucent; does nothing if there is no
        // activity.
        activity?.window?.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val newBinding = FragmentBannerBinding.inflate(inflater, container, false)
        binding = newBinding
        return newBinding.root
    }

    /**
     * The banner is destroyed and released before the binding is cleared, since both belong to the
     * view being torn down; onActivityCreated creates a fresh banner the next time.
     */
    override fun onDestroyView() {
        bannerView?.let {
            it.destroy()
            bannerView = null
        }
        binding = null
        super.onDestroyView()
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        var enablePadding = true
        @ColorInt var backgroundColor = resolveBackgroundColor()
        var scenarioType = BusAdEventListener.Scenario.Default
        // Each attribute overrides its default only when present in XML, and the TypedArray is
        // recycled once read.
        context.obtainStyledAttributes(attrs, StyleableIds.ATTRS).apply {
            if (hasValue(StyleableIds.ENABLE_PADDING)) {
                enablePadding = getBoolean(StyleableIds.ENABLE_PADDING, true)
            }
            if (hasValue(StyleableIds.BACKGROUND_COLOR)) {
                backgroundColor = getColor(StyleableIds.BACKGROUND_COLOR, backgroundColor)
            }
            if (hasValue(StyleableIds.SCENARIO_TYPE)) {
                val scenarioValue = getInt(StyleableIds.SCENARIO_TYPE, BusAdEventListener.Scenario.Default.value)
                // The integer attribute is mapped to a Scenario by fromValue.
                scenarioType = BusAdEventListener.Scenario.fromValue(scenarioValue)
            }
            recycle()
        }
        // Existing argument keys win over XML: a value already set, for example by newInstance or
        // kept from an earlier inflation, is not overwritten. The bundle is created on first need.
        if (arguments?.containsKey(BUNDLE_KEY_ENABLE_PADDING) != true) {
            (arguments ?: Bundle().also { arguments = it })
                .putBoolean(BUNDLE_KEY_ENABLE_PADDING, enablePadding)
        }
        if (arguments?.containsKey(BUNDLE_KEY_BACKGROUND_COLOR) != true) {
            (arguments ?: Bundle().also { arguments = it })
                .putInt(BUNDLE_KEY_BACKGROUND_COLOR, backgroundColor)
        }
        if (arguments?.containsKey(BUNDLE_KEY_SCENARIO_TYPE) != true) {
            (arguments ?: Bundle().also { arguments = it })
                .putSerializable(BUNDLE_KEY_SCENARIO_TYPE, scenarioType)
        }
    }

    override fun onPause() {
        super.onPause()
        bannerView?.pause()
    }

    override fun onResume() {
        super.onResume()
        bannerView?.resume()
    }

    /**
     * Records another ad request only when the remote flag allows it; does nothing if no banner
     * exists.
     */
    fun refreshBanner() {
        if (RemoteConfig.isRefreshBannerAdsEnabled) {
            bannerView?.trackAdRequest()
        }
    }

    companion object {
        private const val BUNDLE_KEY_ENABLE_PADDING = "bundle_key_enable_padding"
        private const val BUNDLE_KEY_BACKGROUND_COLOR = "bundle_key_background_color"
        private const val BUNDLE_KEY_SCENARIO_TYPE = "bundle_key_scenario_type"

        fun newInstance(
            enablePadding: Boolean = true,
            @ColorInt backgroundColor: Int? = null,
            scenario: BusAdEventListener.Scenario = BusAdEventListener.Scenario.Default
        ) =
            BannerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(BUNDLE_KEY_ENABLE_PADDING, enablePadding)
                    // A null color leaves the key out, so onActivityCreated resolves
                    // ColorResources.defaultBackground at display time.
                    backgroundColor?.let { putInt(BUNDLE_KEY_BACKGROUND_COLOR, backgroundColor) }
                    putSerializable(BUNDLE_KEY_SCENARIO_TYPE, scenario)
                }
            }
    }
}
