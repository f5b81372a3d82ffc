/*
 * Pairs an id with a count parsed from JSON.
 */
package app.following

data class FollowingCount(val id: String, val count: Int)
