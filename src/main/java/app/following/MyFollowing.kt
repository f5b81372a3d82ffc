/*
 * One page of followed entries with its next offset and total.
 */
package app.following

data class MyFollowing(
        val items: List<MyFollowedItem>,

        // page info
        val nextOffset: Int,
        val total: Int
)
