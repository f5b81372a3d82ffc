/*
 * Holds a named place with coordinates and the routes and stops tied to it. It can go through a
 * Parcel and be sorted by distance from a point. writeToParcel writes a count before the Route
 * items and another before the Stop items. TheLocationCreator reads each count and calls the
 * matching element CREATOR that many times. sortByDistance wraps the current point in a Location
 * and sorts with DistanceComparator.
 */
package app.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

data class TheLocation(

	val name: String,
	val lat: Double,
	val lon: Double,

	val routes: List<Route>,
	val stops: List<Stop>
) : Parcelable {

	/**
	 * Formats with the default locale, so separators vary by locale. For example, name "A", lon
	 * 121.5, lat 25.0 gives "A121.50000025.000000" in a locale using dots.
	 */
	val cacheKey: String
		get() = String.format(Locale.getDefault(), "%s%f%f", name, lon, lat)

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(name)
		dest.writeDouble(lat)
		dest.writeDouble(lon)
		dest.writeInt(routes.size)
		// Each route's fields are written inline, so the count before them tells the reader how
		// many to read.
		routes.forEach { it.writeToParcel(dest, flags) }
		dest.writeInt(stops.size)
		stops.forEach { it.writeToParcel(dest, flags) }
	}

	companion object {
		@JvmField
		val CREATOR = TheLocationCreator()

		fun sortByDistance(locations: kotlin.collections.List<TheLocation>, currentLon: Double, currentLat: Double): kotlin.collections.List<TheLocation> {
			val currentLocation = Location("").apply {
				latitude = currentLat
				longitude = currentLon
			}
			return locations.sortedWith(DistanceComparator(currentLocation))
		}

		class DistanceComparator(
			val currentLocation: Location
		) : Comparator<TheLocation> {

			/**
			 * A null on either side counts as equal. Otherwise the location closer to
			 * currentLocation sorts first, comparing Location.distanceTo results in meters.
			 */
			override fun compare(o1: TheLocation?, o2: TheLocation?): Int {
				return when {
					o1 == null || o2 == null -> 0
					else -> {
						val l1 = Location("").apply {
							latitude = o1.lat
							longitude = o1.lon
						}
						val l2 = Location("").apply {
							latitude = o2.lat
							longitude = o2.lon
						}
						val diff1 = currentLocation.distanceTo(l1)
						val diff2 = currentLocation.distanceTo(l2)
						when {
							diff1 < diff2 -> -1
							diff1 > diff2 -> 1
							else -> 0
						}
					}
				}
			}

		}


	}

	class TheLocationCreator : Parcelable.Creator<TheLocation> {
		override fun createFromParcel(parcel: Parcel): TheLocation {
			// Kotlin evaluates these arguments left to right, so the reads follow the written
			// order: name, lat, lon, then routes, then stops.
			return TheLocation(
				parcel.readString()!!,
				parcel.readDouble(),
				parcel.readDouble(),
				(0 until parcel.readInt()).map {Route.CREATOR.createFromParcel(parcel) },
				(0 until parcel.readInt()).map { Stop.CREATOR.createFromParcel(parcel) }
			)
		}

		override fun newArray(size: Int): Array<TheLocation?> {
			return arrayOfNulls(size)
		}
	}
}
