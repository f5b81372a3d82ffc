/*
 * Parses one followed entry; a missing required key throws JSONException, while alias and imageUrl
 * may be null.
 */
package app.following

import app.network2.NetUtils
import org.json.JSONObject

fun JSONObject.parseMyFollowedItem(): MyFollowedItem {
    // A followingCount below one is raised to one, so 0 becomes 1; an unknown type or frequency
    // throws IllegalArgumentException.
    return MyFollowedItem(
            this.getString("id"),
            this.getString("type").parseFollowableType(),
            this.getString("displayName"),
            // alias is optional
            NetUtils.getStringOrNull(this, "alias"),
            // imageUrl is optional
            NetUtils.getStringOrNull(this, "imageUrl"),
            // assumes >= 1
            this.getInt("followingCount").coerceAtLeast(1),
            NotificationFrequency.valueOf(this.getString("notificationFrequency"))
    )
}
