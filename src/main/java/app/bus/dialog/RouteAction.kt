/*
 * Defines the closed set of route actions as Parcelable values, each with a fixed actionId string
 * passed to the private constructor. MrtAction writes its metro line's name and StopDelete writes
 * its groupId. Every other subclass is an object that writes the marker int 1, then consumes it on
 * reading and returns the object itself. No subclass writes which subclass it is or its actionId,
 * so a reader must already know the concrete type to choose its CREATOR, and actionId always comes
 * back from that type. Each CREATOR is a @JvmField, so the platform finds it as a static field
 * named CREATOR.
 */
package app.bus.dialog

import android.os.Parcel
import android.os.Parcelable
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine

// Singleton actions parcel a marker int and restore the shared instance when read back.
sealed class RouteAction private constructor(val actionId: String) : Parcelable {

    /**
     * A plain class rather than a data class, so two MrtAction values for the same line are not
     * equal; its actionId is "mrt" whatever the line.
     */
    class MrtAction(val metro: MetroLine) : RouteAction("mrt") {
        /**
         * Zero here and in every other subclass means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Only the line's name is written, so a line named RED goes out as the string "RED"
            // and is looked up again by that name.
            dest.writeString(metro.name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MrtAction> = object : Parcelable.Creator<MrtAction> {
                override fun createFromParcel(parcel: Parcel): MrtAction {
                    // The !! throws if the string is null, and valueOf throws if no MetroLine
                    // entry has that name, so renaming an entry makes parcels holding the old name
                    // unreadable.
                    return MrtAction(MetroLine.valueOf(parcel.readString()!!))
                }

                // Returns an array of the requested size, filled with nulls for the caller to
                // fill.
                override fun newArray(size: Int): Array<MrtAction?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Because the restored value is this same object, is-checks and == comparisons against it
     * still hold after a parcel round trip.
     */
    object ArrivalReminderAction : RouteAction("arrival_reminder") {
        @JvmField
        val CREATOR: Parcelable.Creator<ArrivalReminderAction> =
            object : Parcelable.Creator<ArrivalReminderAction> {
                override fun createFromParcel(parcel: Parcel): ArrivalReminderAction {
                    // The int is read and thrown away only to move the parcel past the marker, so
                    // any data written after this action still lines up.
                    parcel.readInt()
                    return ArrivalReminderAction
                }

                override fun newArray(size: Int): Array<ArrivalReminderAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The value 1 is never checked. It exists so the write here and the read in
            // createFromParcel move the parcel by the same amount.
            dest.writeInt(1)
        }
    }

    object BusRouteAction : RouteAction("bus_route") {
        @JvmField
        val CREATOR: Parcelable.Creator<BusRouteAction> =
            object : Parcelable.Creator<BusRouteAction> {
                override fun createFromParcel(parcel: Parcel): BusRouteAction {
                    // Leaving out this read would leave the four-byte marker in place and shift
                    // every later read from the same parcel.
                    parcel.readInt()
                    return BusRouteAction
                }

                override fun newArray(size: Int): Array<BusRouteAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Must stay in step with the readInt in CREATOR above. Changing one without the other
            // misaligns whatever follows in the parcel.
            dest.writeInt(1)
        }
    }

    object GetOffReminderAction : RouteAction("getoff_reminder") {
        @JvmField
        val CREATOR: Parcelable.Creator<GetOffReminderAction> =
            object : Parcelable.Creator<GetOffReminderAction> {
                override fun createFromParcel(parcel: Parcel): GetOffReminderAction {
                    parcel.readInt()
                    return GetOffReminderAction
                }

                override fun newArray(size: Int): Array<GetOffReminderAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Same four-byte marker as the other singletons; no subclass here writes anything that
            // tells the actions apart.
            dest.writeInt(1)
        }
    }

    object ArrivalTimerAction : RouteAction("arrival_timer") {
        @JvmField
        val CREATOR: Parcelable.Creator<ArrivalTimerAction> =
            object : Parcelable.Creator<ArrivalTimerAction> {
                override fun createFromParcel(parcel: Parcel): ArrivalTimerAction {
                    parcel.readInt()
                    return ArrivalTimerAction
                }

                override fun newArray(size: Int): Array<ArrivalTimerAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes nothing about the timer itself; the object carries no state to save.
            dest.writeInt(1)
        }
    }

    object AddStopsAction : RouteAction("add_stops") {
        @JvmField
        val CREATOR: Parcelable.Creator<AddStopsAction> =
            object : Parcelable.Creator<AddStopsAction> {
                override fun createFromParcel(parcel: Parcel): AddStopsAction {
                    parcel.readInt()
                    return AddStopsAction
                }

                override fun newArray(size: Int): Array<AddStopsAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    object BusInfoAction : RouteAction("bus_info") {
        @JvmField
        val CREATOR: Parcelable.Creator<BusInfoAction> =
            object : Parcelable.Creator<BusInfoAction> {
                override fun createFromParcel(parcel: Parcel): BusInfoAction {
                    parcel.readInt()
                    return BusInfoAction
                }

                override fun newArray(size: Int): Array<BusInfoAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Like every singleton here, the value written does not depend on flags.
            dest.writeInt(1)
        }
    }

    object PassByBusesAction : RouteAction("passby_buses") {
        @JvmField
        val CREATOR: Parcelable.Creator<PassByBusesAction> =
            object : Parcelable.Creator<PassByBusesAction> {
                override fun createFromParcel(parcel: Parcel): PassByBusesAction {
                    parcel.readInt()
                    return PassByBusesAction
                }

                override fun newArray(size: Int): Array<PassByBusesAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    object TrainAction : RouteAction("train") {
        @JvmField
        val CREATOR: Parcelable.Creator<TrainAction> = object : Parcelable.Creator<TrainAction> {
            override fun createFromParcel(parcel: Parcel): TrainAction {
                parcel.readInt()
                return TrainAction
            }

            override fun newArray(size: Int): Array<TrainAction?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The marker is the whole of this action's parcel data; actionId "train" is not
            // written.
            dest.writeInt(1)
        }
    }

    object BikeAction : RouteAction("bike") {
        @JvmField
        val CREATOR: Parcelable.Creator<BikeAction> = object : Parcelable.Creator<BikeAction> {
            override fun createFromParcel(parcel: Parcel): BikeAction {
                parcel.readInt()
                return BikeAction
            }

            override fun newArray(size: Int): Array<BikeAction?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    object CancelAction : RouteAction("cancel") {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelAction> = object : Parcelable.Creator<CancelAction> {
            override fun createFromParcel(parcel: Parcel): CancelAction {
                parcel.readInt()
                return CancelAction
            }

            override fun newArray(size: Int): Array<CancelAction?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Parcelled exactly like the other singletons; nothing in this class gives cancel a
            // different encoding.
            dest.writeInt(1)
        }
    }

    object HighSpeedRailAction : RouteAction("highspeedrail") {
        @JvmField
        val CREATOR: Parcelable.Creator<HighSpeedRailAction> =
            object : Parcelable.Creator<HighSpeedRailAction> {
                override fun createFromParcel(parcel: Parcel): HighSpeedRailAction {
                    parcel.readInt()
                    return HighSpeedRailAction
                }

                override fun newArray(size: Int): Array<HighSpeedRailAction?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Same zero as the block-bodied versions in the other subclasses.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    /**
     * The only data class here, so two StopDelete values with the same groupId are equal and share
     * a hash code.
     */
    data class StopDelete(val groupId: Int) : RouteAction("remove") {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // groupId is written as is, so any Int, including zero or a negative value, comes back
            // unchanged.
            dest.writeInt(groupId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<StopDelete> =
                object : Parcelable.Creator<StopDelete> {
                    override fun createFromParcel(parcel: Parcel): StopDelete {
                        // Builds a new instance on every read, unlike the singletons, so
                        // comparisons here rely on the data class equals rather than on identity.
                        return StopDelete(parcel.readInt())
                    }

                    override fun newArray(size: Int): Array<StopDelete?> {
                        return arrayOfNulls(size)
                    }
                }
        }

    }

    object RoutePlanningAction : RouteAction("route_planning") {
        @JvmField
        val CREATOR: Parcelable.Creator<RoutePlanningAction> =
            object : Parcelable.Creator<RoutePlanningAction> {
                override fun createFromParcel(parcel: Parcel): RoutePlanningAction {
                    // The marker is consumed before returning the object, as in every singleton
                    // above.
                    parcel.readInt()
                    return RoutePlanningAction
                }

                override fun newArray(size: Int): Array<RoutePlanningAction?> {
                    return arrayOfNulls(size)
                }
            }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }
    }

    /**
     * The last singleton. Adding another means repeating the CREATOR, describeContents and
     * writeToParcel trio, with createFromParcel reading exactly what writeToParcel writes.
     */
    object MapAction : RouteAction("map") {
        @JvmField
        val CREATOR: Parcelable.Creator<MapAction> = object : Parcelable.Creator<MapAction> {
            override fun createFromParcel(parcel: Parcel): MapAction {
                parcel.readInt()
                return MapAction
            }

            override fun newArray(size: Int): Array<MapAction?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // A single int is all that is written, matching the one readInt in this object's
            // CREATOR.
            dest.writeInt(1)
        }
    }

}
