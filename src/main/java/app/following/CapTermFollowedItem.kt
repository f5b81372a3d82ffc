/*
 * A follow item of the cap-term type that also carries its term.
 */
package app.following

class CapTermFollowedItem(
    id: String,
    notificationFrequency: NotificationFrequency? = null,
    val term: String
) : FollowItem(
    id,
    FollowableType.CAP_TERM,
    notificationFrequency
)
