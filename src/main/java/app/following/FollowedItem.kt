/*
 * One entry's follow state and notification frequency, as parsed from JSON.
 */
package app.following

data class FollowedItem(
    val id: String,
    val isFollowed: Boolean,
    val notificationFrequency: NotificationFrequency
)
