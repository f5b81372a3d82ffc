/*
 * Holds a scenario name and bucket id read from JSON. Equality and hashing use both fields, so two
 * buckets with the same pair compare equal and hash alike.
 */
package ads

import org.json.JSONObject

class AdBucket(private val scenarioName: String,
               private val bucket: Int) {
    companion object {
        fun fromJson(jsonObject: JSONObject): AdBucket{
            val scenario = jsonObject.optString("scenarioName", "")
            // A missing or non-integer bucketId falls back to BUCKET_DEFAULT's value, 1000.
            val bucketId = jsonObject.optInt("bucketId", BucketType.BUCKET_DEFAULT.value)
            return AdBucket(scenario, bucketId)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdBucket) return false

        if (scenarioName != other.scenarioName) return false
        if (bucket != other.bucket) return false

        return true
    }

    override fun hashCode(): Int {
        var result =scenarioName.hashCode()
        // Combines the same two fields that equals compares, with the usual 31 multiplier, so
        // equal buckets always share a hash.
        result = 31 * result + bucket.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdBucket(scenarioName=$scenarioName, bucket=$bucket)"
    }
}
