/*
 * Gathers the fields of one event. toMap() gives them as strings in a fixed order (type, category,
 * code, method, url, then extras in insertion order), leaves out null fields and does not include
 * sender.
 */
package network

/**
 * Collects the parameters of one request event for the telemetry log.
 */
class HttpRequestBuilder {
    var type: String? = null
    var category: String? = null
    var code: String? = null
    var method: String? = null
    var url: String? = null
    var sender: Any? = null
        private set
    private val extras = LinkedHashMap<String, String>()

    fun setSender(sender: Any?) {
        this.sender = sender
    }

    fun put(key: String, value: Any?): HttpRequestBuilder = apply {
        // Null values are dropped, and putting a key again replaces its value but keeps its first
        // position.
        if (value != null) extras[key] = value.toString()
    }

    fun toMap(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        type?.let { map["type"] = it }
        category?.let { map["category"] = it }
        code?.let { map["code"] = it }
        method?.let { map["method"] = it }
        url?.let { map["url"] = it }
        // An extra named like a fixed field, such as "type", overwrites that field's value.
        map.putAll(extras)
        return map
    }
}
