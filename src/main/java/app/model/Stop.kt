/*
 * Describes one stop on one path of a route, and lets Android pass it through a Parcel and sort
 * it. StopCreator rebuilds a stop by reading the fields in the order writeToParcel writes them.
 * The companion's CREATOR points at a StopCreator instance.
 */
package app.model

import android.os.Parcelable

data class Stop(
	val provider: String,
	val routeKey: Int,
	val routeName: String,
	val pathId: Int,
	val pathName: String,
	val stopId: Int,
	val stopName: String,
	val sequence: Int,
	val lon: Double,
	val lat: Double,
	val transferInfo: String = "",
	val remoteStopPrefId: Int = 0
) : Parcelable, Comparable<Stop> {

	/**
	 * Stops on the same route sort by pathId, then by sequence. For example, the same route and
	 * path with sequences 2 and 7 give -5. Stops on different routes sort by routeName.
	 */
	override fun compareTo(other: Stop): Int {
		return if (this.routeKey == other.routeKey) if (this.pathId == other.pathId) this.sequence - other.sequence else this.pathId - other.pathId else this.routeName.compareTo(other.routeName)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * This field order must stay in step with StopCreator.createFromParcel.
	 */
	override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
		dest.writeString(provider)
		dest.writeInt(routeKey)
		dest.writeString(routeName)
		dest.writeInt(pathId)
		dest.writeString(pathName)
		dest.writeInt(stopId)
		dest.writeString(stopName)
		dest.writeInt(sequence)
		dest.writeDouble(lon)
		dest.writeDouble(lat)
		dest.writeString(transferInfo)
		dest.writeInt(remoteStopPrefId)
	}

	companion object {
		@JvmField
		val CREATOR: android.os.Parcelable.Creator<Stop> = StopCreator()
	}

	class StopCreator : android.os.Parcelable.Creator<Stop> {
		/**
		 * Every string read is asserted non-null with !!, so a null string in the parcel throws
		 * NullPointerException. Route's reader instead substitutes empty text.
		 */
		override fun createFromParcel(parcel: android.os.Parcel): Stop {
			return Stop(
				provider = parcel.readString()!!,
				routeKey = parcel.readInt(),
				routeName = parcel.readString()!!,
				pathId = parcel.readInt(),
				pathName = parcel.readString()!!,
				stopId = parcel.readInt(),
				stopName = parcel.readString()!!,
				sequence = parcel.readInt(),
				lon = parcel.readDouble(),
				lat = parcel.readDouble(),
				transferInfo = parcel.readString()!!,
				remoteStopPrefId = parcel.readInt()
			)
		}

		override fun newArray(size: Int): Array<Stop?> {
			return arrayOfNulls(size)
		}
	}
}
