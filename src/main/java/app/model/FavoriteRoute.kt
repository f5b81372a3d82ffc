/*
 * Pairs a Route with a favorite flag and makes the pair Parcelable by writing the route first,
 * then the flag.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

data class FavoriteRoute(
    val route: Route,
    val isFavorite: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        route.writeToParcel(dest, flags)
        dest.writeInt(if (isFavorite) 1 else 0)
    }

    class FavoriteRouteCreator : Parcelable.Creator<FavoriteRoute> {
        /**
         * Reads in write order, the Route's own fields first and then the int, where any nonzero
         * value means favorite.
         */
        override fun createFromParcel(parcel: Parcel): FavoriteRoute =
            FavoriteRoute(Route.CREATOR.createFromParcel(parcel), parcel.readInt() != 0)

        override fun newArray(size: Int): Array<FavoriteRoute?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FavoriteRoute> = FavoriteRouteCreator()
    }
}
