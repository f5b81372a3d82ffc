/*
 * Holds a place's id, name, address and optional coordinates, and converts it to a query string,
 * to SharedPreferences entries under a caller-given prefix, and to a Parcel. The value 10000.0
 * marks a missing or out-of-range coordinate throughout: the getters return it, saveTo and load
 * skip on it, and create turns it into a null location.
 */
package app.map

import android.content.SharedPreferences
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import java.util.Locale

class PlaceData(
    val placeId: String = "",
    val placeName: String = "",
    val placeAddress: String = "",
    val location: LatLng? = null
) : Parcelable {


    /**
     * Returns 10000.0 when there is no location or the latitude lies outside -90..90, e.g. 95.0
     * gives 10000.0.
     */
    val latitude: Double
        get() {
            val lat = location?.latitude ?: return 10000.0
            if (lat !in -90.0..90.0) {
                return 10000.0
            }
            return lat
        }

    /**
     * Same rule over -180..180, so a null location makes both getters return 10000.0.
     */
    val longitude: Double
        get() {
            val lng = location?.longitude ?: return 10000.0
            if (lng !in -180.0..180.0) {
                return 10000.0
            }
            return lng
        }

    /**
     * Precedence: a usable placeId wins, then this place's own coordinates, then the caller's
     * location, and otherwise "0,0".
     */
    fun toQueryString(userLocation: Location?, curPlaceText: String): String {
        val lon = longitude
        val lat = latitude
        val queryString = when {
            placeId.isNotEmpty() && !GossipPlace.isYahooPOI(placeId) -> {
                when {
                    // The caller's text is used unchanged.
                    placeId == "UNKNOWN_PLACE" -> curPlaceText
                    placeId.startsWith("prefix_place_picker:") -> {
                        // "prefix_place_picker:25.1,121.5" yields "25.1,121.5"; any extra colon
                        // makes more than two tokens and yields "0,0".
                        val tokens = placeId.split(":")
                        if (tokens.size == 2) tokens[1] else "0,0"
                    }

                    else -> "place_id:$placeId"
                }
            }

            // Both coordinates must be valid, since one invalid getter is enough to skip this
            // branch.
            lon != 10000.0 && lat != 10000.0 -> {
                // Locale.US keeps a point as the decimal separator, whatever the device locale.
                String.format(Locale.US, "%f,%f", lat, lon)
            }

            userLocation != null -> {
                // %f prints six decimals, e.g. 25.0 becomes "25.000000".
                String.format(
                    Locale.US,
                    "%f,%f",
                    userLocation.latitude,
                    userLocation.longitude
                )
            }

            else -> "0,0"
        }
        return queryString
    }

    /**
     * Writes nothing when either coordinate is invalid, leaving earlier entries under this prefix
     * untouched. Coordinates are stored as Float, so a place reloaded by load can differ slightly
     * in location and then fail equals against the saved one.
     */
    fun saveTo(pref: SharedPreferences, prefix: String) {
        val lat = latitude
        val lon = longitude
        if (lat == 10000.0 || lon == 10000.0) {
            return
        }
        pref.edit()
            .putString("${prefix}_place_text", placeName)
            .putString("${prefix}_place_placeid", placeId)
            .putFloat("${prefix}_place_lon", lon.toFloat())
            .putFloat("${prefix}_place_lat", lat.toFloat())
            .putString("${prefix}_place_address", placeAddress)
            .apply()
    }

    /**
     * Compares all four fields, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaceData) return false
        if (placeId != other.placeId) return false
        if (placeName != other.placeName) return false
        if (placeAddress != other.placeAddress) return false
        if (location != other.location) return false
        return true
    }

    override fun hashCode(): Int {
        var result = placeId.hashCode()
        result = 31 * result + placeName.hashCode()
        result = 31 * result + placeAddress.hashCode()
        result = 31 * result + (location?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        return "PlaceData(placeId=$placeId, placeName=$placeName, placeAddress=$placeAddress, placeLocation=$location)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(placeId)
        dest.writeString(placeName)
        dest.writeString(placeAddress)
        dest.writeParcelable(location, flags)
    }

    class PlaceDataBuilder {
        private var placeId: String? = null
        private var placeName: String? = null
        private var placeAddress: String? = null
        private var location: LatLng? = null

        fun setPlaceId(placeId: String?): PlaceDataBuilder {
            this.placeId = placeId
            return this
        }

        fun setLocation(location: LatLng?): PlaceDataBuilder {
            this.location = location
            return this
        }

        fun setPlaceName(placeName: String?): PlaceDataBuilder {
            this.placeName = placeName
            return this
        }

        /**
         * Null strings become empty strings, while location stays nullable.
         */
        fun build(): PlaceData {
            val safePlaceId = placeId.orEmpty()
            val safePlaceName = placeName.orEmpty()
            val safePlaceAddress = placeAddress.orEmpty()
            return PlaceData(safePlaceId, safePlaceName, safePlaceAddress, location)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PlaceData> = PlaceDataCreator()

        fun builder() = PlaceDataBuilder()

        /**
         * 10000.0f widens exactly to 10000.0, so a missing key is detected and the method returns
         * null.
         */
        fun load(pref: SharedPreferences, prefix: String): PlaceData? {
            val lat = pref.getFloat("${prefix}_place_lat", 10000.0f).toDouble()
            val lng = pref.getFloat("${prefix}_place_lon", 10000.0f).toDouble()
            if (lat == 10000.0 || lng == 10000.0) {
                return null
            }
            val text = pref.getString("${prefix}_place_text", "").orEmpty()
            val placeId = pref.getString("${prefix}_place_placeid", "").orEmpty()
            val addr = pref.getString("${prefix}_place_address", "").orEmpty()
            // create takes the name before the id, the reverse of the constructor.
            return create(text, placeId, addr, lat, lng)
        }

        /**
         * Unlike the getters, no range check happens here; only the exact value 10000.0 drops the
         * location.
         */
        fun create(
            placeName: String,
            placeId: String,
            placeAddress: String,
            lat: Double,
            lng: Double
        ): PlaceData {
            val latLng = when {
                lng == 10000.0 || lat == 10000.0 -> null
                else -> LatLng(lat, lng)
            }
            return PlaceData(placeId, placeName, placeAddress, latLng)
        }
    }


    class PlaceDataCreator : Parcelable.Creator<PlaceData> {
        override fun createFromParcel(parcel: Parcel): PlaceData {
            // The non-null assertions hold for data written by writeToParcel, because all three
            // strings are non-null properties.
            val placeId = parcel.readString()!!
            val placeName = parcel.readString()!!
            val placeAddress = parcel.readString()!!
            // A null location written by writeParcelable reads back as null.
            val location = parcel.readParcelable<LatLng>(PlaceData::class.java.classLoader)
            return PlaceData(placeId, placeName, placeAddress, location)
        }

        override fun newArray(size: Int): Array<PlaceData?> {
            return arrayOfNulls(size)
        }
    }
}
