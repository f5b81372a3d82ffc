/*
 * Holds one transit route with its list of paths, and lets Android pass it through a Parcel and
 * sort it. The secondary constructor reads fields in the same order writeToParcel writes them.
 * readPathList rebuilds the path list with the CREATOR that Path2 exposes. findPathName looks up a
 * path's name by id and falls back to a default text. The companion's CREATOR is what Android
 * calls to rebuild instances. createPlaceholder builds a route that carries only a key and fixed
 * marker values.
 */
package app.model

import android.os.Parcelable
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

data class Route(
	val provider: String,
	val hashMd5: String,
	val routeKey: Int,
	val routeId: Int,
	val routeName: String,
	val description: String,
	val category: String,
	val sequence: Int,
	val pathList: ImmutableList<Path2> = persistentListOf(),
	val remoteRoutePrefId: Int = 0
) : Parcelable, Comparable<Route> {

	/**
	 * Reads in exactly the order writeToParcel writes. Any null string becomes empty text, so a
	 * missing string does not throw here.
	 */
	constructor(parcel: android.os.Parcel): this(
		provider = parcel.readString() ?: "",
		hashMd5 = parcel.readString() ?: "",
		routeKey = parcel.readInt(),
		routeId = parcel.readInt(),
		routeName = parcel.readString() ?: "",
		description = parcel.readString() ?: "",
		category = parcel.readString() ?: "",
		sequence = parcel.readInt(),
		pathList = readPathList(parcel),
		remoteRoutePrefId = parcel.readInt()
	)

	/**
	 * Falls back to the fixed default text when no path has this id.
	 */
	fun findPathName(pathId: Int): String {
		return findPathName(pathId, "請重新加入")
	}

	/**
	 * Orders by category, then sequence, then routeName. For example, two routes in one category
	 * with sequences 3 and 5 give -2, so the sequence-3 route comes first.
	 */
	override fun compareTo(other: Route): Int {
		return if (this.category == other.category) if (this.sequence == other.sequence) this.routeName.compareTo(other.routeName) else this.sequence - other.sequence else this.category.compareTo(other.category)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The field order here must match the secondary constructor. pathList is written as a typed
	 * list, which readPathList reads back.
	 */
	override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
		dest.writeString(provider)
		dest.writeString(hashMd5)
		dest.writeInt(routeKey)
		dest.writeInt(routeId)
		dest.writeString(routeName)
		dest.writeString(description)
		dest.writeString(category)
		dest.writeInt(sequence)
		dest.writeTypedList(pathList)
		dest.writeInt(remoteRoutePrefId)
	}

	/**
	 * Returns the name of the first path whose pathId matches. If none matches, including when
	 * pathList is empty, it returns defaultPathName.
	 */
	fun findPathName(pathId:Int, defaultPathName: String): String {
		return pathList.find(fun(e: Path2): Boolean {
			return e.pathId == pathId
		}).takeIf {it!=null }?.pathName ?: defaultPathName
	}



	companion object {
		@JvmField
		val CREATOR: android.os.Parcelable.Creator<Route> = object : android.os.Parcelable.Creator<Route> {
			override fun createFromParcel(parcel: android.os.Parcel): Route {
				return Route(parcel)
			}

			override fun newArray(size: Int): Array<Route?> {
				return arrayOfNulls(size)
			}
		}

		@Suppress("UNCHECKED_CAST")
		private fun readPathList(parcel: android.os.Parcel): ImmutableList<Path2> {
			val result = mutableListOf<Path2>()
			// Reflection fetches Path2's static CREATOR. If that value is not a
			// Parcelable.Creator, reading the parcel fails with IllegalArgumentException.
			val creatorField = Path2::class.java.getDeclaredField("CREATOR")

			val creator = creatorField.get(null) as? android.os.Parcelable.Creator<Path2> ?: throw IllegalArgumentException("Could not access CREATOR field in class ${Path2::class.simpleName}")

			parcel.readTypedList(result, creator)
			return result.toImmutableList()
		}

		/**
		 * Builds a route with the given key, -1 as routeId and sequence, a fixed marker name and
		 * an empty path list.
		 */
		fun createPlaceholder(routeKey: Int) = Route(
			provider = "",
			hashMd5 = "",
			routeKey = routeKey,
			routeId = -1,
			routeName = "[路線異動]",
			description = "",
			category = "",
			sequence = -1
		)
	}
}
