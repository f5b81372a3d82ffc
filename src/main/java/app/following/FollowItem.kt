/*
 * Builds follow items from stored rows: a cap-term row becomes a CapTermFollowedItem whose term is
 * the row's display name, and any other type becomes a plain FollowItem with id, type and
 * frequency.
 */
package app.following

import app.follow.FollowDbItem

open class FollowItem(
    val id: String,
    val type: FollowableType,
    val notificationFrequency: NotificationFrequency? = null
) {
    companion object FollowItemFactory {
        fun fromDbItem(dbItem: FollowDbItem): FollowItem {
            return when (dbItem.type) {
                FollowableType.CAP_TERM -> {
                    // A cap-term row without a display name is rejected with
                    // IllegalArgumentException, so no cap-term item is ever built without a term.
                    val displayName = dbItem.displayName
                        ?: throw IllegalArgumentException("missing displayName for cap-term")
                    CapTermFollowedItem(dbItem.id, dbItem.notificationFrequency, displayName)
                }
                else -> {
                    // standard case, without display name
                    FollowItem(dbItem.id, dbItem.type, dbItem.notificationFrequency)
                }
            }
        }
    }
}
