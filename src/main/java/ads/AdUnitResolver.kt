package ads

import android.content.Context

/**
 * Where a banner is placed (the page section it reports under and its size type) and the ad unit
 * it requests. The unit is the app's banner unit followed by the section.
 */
object AdUnitResolver {
    private const val BANNER_UNIT = "ca-app-pub-bus/banner"

    enum class AdSizeType {
        AnchoredAdaptiveBanner,
        InlineAdaptiveBanner,
        InterscrollerAd
    }

    enum class Scenario(val value: Int, val section: String, val adSizeType: AdSizeType) {
        Default(0, "default", AdSizeType.AnchoredAdaptiveBanner),
        LoyalPlant(1, "loyalplant", AdSizeType.InlineAdaptiveBanner);

        companion object {
            /** An unknown value falls back to Default. */
            @JvmStatic
            fun fromValue(value: Int): Scenario = entries.firstOrNull { it.value == value } ?: Default
        }
    }

    @JvmStatic
    fun adUnitId(context: Context, scenario: Scenario): String = "$BANNER_UNIT/${scenario.section}"
}
