/*
 * Parses one page of followed entries; a missing items, nextOffset or total throws, while an entry
 * failing with JSONException is logged and skipped, so items can be shorter than the array.
 */
package app.following

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.parseMyFollowing(): MyFollowing {
    val itemArr = this.getJSONArray("items")

    val nextOffset = this.getInt("nextOffset")
    val total = this.getInt("total")

    val items: MutableList<MyFollowedItem> = mutableListOf()

    for (i in 0 until itemArr.length()) {
        try {
            val item = itemArr.getJSONObject(i)
            items += item.parseMyFollowedItem()
        } catch(je: JSONException) {
            Log.e("Podcast-Follow", "toMyFollowing parsing item", je)
        }
    }
    return MyFollowing(items, nextOffset, total)
}
