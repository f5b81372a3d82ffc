package app.adrequest

import android.content.Context
import com.google.android.gms.ads.AdRequest

/**
 * Builds the ad requests of the app's banners.
 */
object AdRequestFactory {
    @JvmStatic
    fun newRequestBuilder(context: Context): AdRequest.Builder = AdRequest.Builder()
}
