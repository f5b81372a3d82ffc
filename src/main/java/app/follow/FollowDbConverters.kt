/*
 * Lets Room store the follow enums as text columns by mapping each constant to its name and back.
 */
package app.follow

import androidx.room.TypeConverter
import app.following.FollowableType
import app.following.NotificationFrequency

class FollowDbConverters {

    @TypeConverter
    fun toFollowState(value: String): FollowState{
        // valueOf is case-sensitive and throws IllegalArgumentException for a stored string naming
        // no constant, so renaming a constant breaks reading existing rows.
        return FollowState.valueOf(value)
    }

    @TypeConverter
    fun followStateToString(value: FollowState): String{
        return value.name
    }

    @TypeConverter
    fun toType(value: String): FollowableType{
        return FollowableType.valueOf(value)
    }

    @TypeConverter
    fun typeToString(value: FollowableType): String{
        return value.name
    }

    @TypeConverter
    fun toNotificationFrequency(value: String): NotificationFrequency{
        return NotificationFrequency.valueOf(value)
    }

    @TypeConverter
    fun notificationFrequencyToString(value: NotificationFrequency): String{
        return value.name
    }

}
