/*
 * Carries an analytics space, a screen and three optional event names, and flattens them into a
 * Parcel as five strings: the two identifiers by their names, then the nullable event names in
 * declaration order.
 */
package app.migration

import android.os.Parcel
import android.os.Parcelable
import app.analytics2.Screen
import app.analytics2.SpaceId

data class MigrationI13NPayload(
    val spaceId: SpaceId,
    val screenName: Screen,
    val eventNameFirstIn: String?,
    val eventNameDataOverLimit: String?,
    val eventNameMigrateFail: String?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel, because a Parcel is read back
     * by position and swapping either side would swap values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.spaceId.name)
        dest.writeString(this.screenName.name)
        dest.writeString(this.eventNameFirstIn)
        dest.writeString(this.eventNameDataOverLimit)
        dest.writeString(this.eventNameMigrateFail)
    }

    companion object CREATOR : Parcelable.Creator<MigrationI13NPayload> {
        /**
         * The first two reads use !!, so a null string throws, and valueOf throws on a name it
         * does not recognize; the three event names may come back null.
         */
        override fun createFromParcel(parcel: Parcel): MigrationI13NPayload {
            return MigrationI13NPayload(
                spaceId = SpaceId.valueOf(parcel.readString()!!),
                screenName = Screen.valueOf(parcel.readString()!!),
                eventNameFirstIn = parcel.readString(),
                eventNameDataOverLimit = parcel.readString(),
                eventNameMigrateFail = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<MigrationI13NPayload?> {
            return arrayOfNulls(size)
        }
    }
}
