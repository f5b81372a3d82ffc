/*
 * Turns a JSON array into FollowedItem values, keeping each entry that parses and printing the
 * stack trace of any JSONException.
 */
package app.following

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun parseFollowedItem(obj: JSONObject): FollowedItem {
    // An unknown frequency name makes valueOf throw IllegalArgumentException, which the
    // JSONException catch below does not cover.
    return FollowedItem(
            obj.getString("id"),
            obj.getBoolean("isFollowed"),
            NotificationFrequency.valueOf(obj.getString("notificationFrequency"))
    )
}

fun JSONArray.parseFollowedItems(): List<FollowedItem> {
    val to = mutableListOf<FollowedItem>()

    for (i in 0 until this.length()) {
        try {
            val obj = this.getJSONObject(i)
            to += parseFollowedItem(obj)
        } catch (je: JSONException) {
            je.printStackTrace()
        }
    }

    return to
}
