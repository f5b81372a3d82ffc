/*
 * Carries the total result count and the offset for fetching the next page.
 */
package app.podcast

import org.json.JSONObject

public class Pagination(public val resultsTotal: Int, public val nextOffset: String?) {
    /**
     * resultsTotal is required and throws when missing. nextOffset uses optString, which yields an
     * empty string rather than null when the key is absent.
     */
    public constructor(jsonObject: JSONObject) : this(
        resultsTotal = jsonObject.getInt("resultsTotal"),
        nextOffset = jsonObject.optString("nextOffset"),
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Pagination) return false

        if (resultsTotal != other.resultsTotal) return false
        if (nextOffset != other.nextOffset) return false

        return true
    }

    /**
     * Example: resultsTotal 3 with a null nextOffset gives 31 * 3 + 0 = 93.
     */
    override fun hashCode(): Int {
        var result = resultsTotal
        result = 31 * result + (nextOffset?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Pagination(resultsTotal=$resultsTotal, nextOffset=$nextOffset)"
    }
}
