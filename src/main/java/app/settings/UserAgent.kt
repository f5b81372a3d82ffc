/*
 * Joins a caller's user-agent string with the shared agent value, e.g. "Base" becomes "Base; "
 * followed by agent; an empty input returns agent alone.
 */
package app.settings

import android.text.TextUtils

class UserAgent {
    companion object {
        var agent: String = ""

        fun appendAgent(originalString: String): String {
            return StringBuilder().let { sb ->
                if (TextUtils.isEmpty(originalString)) {
                    sb.append(agent)
                } else {
                    sb.append(originalString).append("; ").append(agent)
                }
                sb.toString()
            }
        }
    }
}
