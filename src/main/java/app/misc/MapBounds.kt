/*
 * Holds one fixed map rectangle, built on first access and then reused.
 */
package app.misc

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object MapBounds {

	val bounds by lazy { buildBounds() }

	private fun buildBounds(): LatLngBounds {
		// The builder widens the box to cover both points, so it spans latitude 21.0 to 26.5 and
		// longitude 118.0 to 122.0.
		return LatLngBounds
			.Builder()
			.include(LatLng(26.5, 118.0))
			.include(LatLng(21.0, 122.0))
			.build()
	}
}
