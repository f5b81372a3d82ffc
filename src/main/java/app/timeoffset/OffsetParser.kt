/*
 * Builds an Offset from a JSON object's start and end strings. optString lets a missing key
 * through without throwing.
 */
package app.timeoffset

import org.json.JSONObject

/**
 * Parse offset from JSON
 */
fun JSONObject.parseOffset(): TimeOffset.Offset {
    return TimeOffset.Offset(
        start = optString("start"),
        end = optString("end")
    )
}
