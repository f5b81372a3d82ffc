/*
 * Holds one path of a route with its ordered stops, and moves it through a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order: routeKey, pathId, pathName, then the
 * typed stop list. The stop list is read back through Stop's CREATOR, which is looked up by
 * reflection.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

data class Path2(
    val routeKey: Int,
    val pathId: Int,
    val pathName: String,
    val stopList: ImmutableList<Stop> = persistentListOf()
) : Parcelable {

    constructor(parcel: Parcel) : this(
        routeKey = parcel.readInt(),
        pathId = parcel.readInt(),
        pathName = parcel.readString() ?: "",
        stopList = readStopList(parcel)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(routeKey)
        parcel.writeInt(pathId)
        parcel.writeString(pathName)
        parcel.writeTypedList(stopList)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Path2> {
            override fun createFromParcel(parcel: Parcel): Path2 = Path2(parcel)

            override fun newArray(size: Int): Array<Path2?> = arrayOfNulls(size)
        }

        /**
         * Throws IllegalArgumentException when the CREATOR field holds null or something that is
         * not a Parcelable.Creator, and a missing field throws from getDeclaredField itself.
         */
        private fun readStopList(parcel: Parcel): ImmutableList<Stop> =
            (Stop::class.java.getDeclaredField("CREATOR")
                .get(null) as? Parcelable.Creator<Stop>)
                ?.let { creator ->
                    val array = ArrayList<Stop>()
                    parcel.readTypedList(array, creator)
                    array.toImmutableList()
                }
                ?: throw IllegalArgumentException(
                    "Could not access CREATOR field in class ${Stop::class.simpleName}"
                )
    }
}
