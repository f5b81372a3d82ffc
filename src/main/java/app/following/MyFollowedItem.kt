/*
 * One followed entry with its name, optional alias and image URL, count and frequency.
 */
package app.following

data class MyFollowedItem(
        val id: String,
        val type: FollowableType,
        val displayName: String,
        val alias: String?,
        val imageUrl: String?,
        val followingCount: Int,
        val notificationFrequency: NotificationFrequency
)
