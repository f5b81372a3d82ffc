/*
 * Reads id and count; a missing key throws JSONException.
 */
package app.following

import org.json.JSONObject

fun JSONObject.parseFollowingCount(): FollowingCount {
    return FollowingCount(
            this.getString("id"),
            this.getInt("count")
    )
}
