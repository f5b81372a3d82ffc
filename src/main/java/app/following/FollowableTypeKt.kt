/*
 * Maps a wire string such as "cap-term" to its type; any other string throws.
 */
package app.following

fun String.parseFollowableType(): FollowableType {
    return FollowableType.values().firstOrNull { it.value == this } ?: throw IllegalArgumentException("Unsupported type: $this")
}
