/*
 * Defines one Room row keyed by the pair of id and type, so the same id can be stored once per
 * type.
 */
package app.follow

import androidx.room.Entity
import app.following.FollowableType
import app.following.NotificationFrequency

@Entity(primaryKeys = ["id", "type"])
data class FollowDbItem(
    val id: String,
    val type: FollowableType,
    val displayName: String?,
    val alias: String?,
    val imageUrl: String?,
    val count: Int,
    val isFollowed: FollowState,
    val notificationFrequency: NotificationFrequency,
    val updateTime:Long
)
