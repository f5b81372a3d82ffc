/*
 * Moves string-to-string maps through Bundles and Intents as serialized HashMaps. putBundleMap
 * stores a copy with null values dropped. getBundleMap reads the value back, keeps only entries
 * whose key and value are both Strings, and returns an empty map when the key is absent or holds
 * something other than a Map.
 */
package privacy

import android.content.Intent
import android.os.Bundle

val isLegacyMode: Boolean
    get() = false

/**
 * Returns null only when the intent has no extras bundle at all.
 */
fun Intent.getIntentMap(key: String): HashMap<String, String>? {
    return extras?.getBundleMap(key)
}

private fun copyToHashMap(map: Map<String, String?>): HashMap<String, String> {
    val hashMap = HashMap<String, String>(map.size)
    for ((k, v) in map) {
        if (k != null && v != null) {
            hashMap[k] = v
        }
    }
    return hashMap
}

fun Bundle.getBundleMap(key: String): HashMap<String, String> {
    val hashMap = HashMap<String, String>()
    val maybeMap = getSerializable(key)
    
    if (maybeMap != null && maybeMap is Map<*, *>) {
        for ((k, v) in maybeMap) {
            if (k is String && v is String) {
                hashMap[k] = v
            }
        }
    }
    return hashMap
}

fun Bundle.putBundleMap(key: String, map: Map<String, String?>?) {
    if (map == null) return
    putSerializable(key, copyToHashMap(map))
}
