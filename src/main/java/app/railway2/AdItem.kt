/*
 * Wraps an ad banner view so it can sit among schedule list items.
 */
package app.railway2

import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView

class AdItem(val adView: AdBannerView) : ScheduleItem
