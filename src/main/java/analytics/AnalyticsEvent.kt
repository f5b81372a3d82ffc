/*
 * Holds one analytics event: its type, name, timestamp, segments, routing identifiers and
 * category, plus a params map that later stages may add to. The main constructor copies the
 * incoming params into a map of its own. The copy constructor rebuilds an event that shares every
 * value except params, which get a fresh map.
 */
package analytics

open class AnalyticsEvent(@JvmField val type: NativeAnalytics.EventType,
                          @JvmField val eventName: String,
                          @JvmField val timestamp: Long,
                          params: Map<String, Any?>?,
                          @JvmField val segments: List<Map<String, String>>?,
                          @JvmField val userGenerated: Boolean,
                          @JvmField val deviceType: String?,
                          @JvmField val sessionKey: String?,
                          @JvmField val clientAppId: String?,
                          @JvmField val clientId: Long,
                          @JvmField val category: NativeAnalytics.EventCategory?,
                          @JvmField val extraParams: Map<String, Any?>?) {

    /**
     * Never null after the primary constructor, because a null params argument becomes an empty
     * HashMap. The caller's map is copied, so writes here do not reach it.
     */
    @JvmField
    var params: MutableMap<String, Any?>?

    init {
        this.params = params?.toMutableMap() ?: HashMap()
    }

    // Copy constructor; the params map is copied, all other values are shared
    constructor(event: AnalyticsEvent?) : this(
            (event ?: throw UnsupportedOperationException("Cannot create YSNEvent with a null object")).type,
            event.eventName,
            event.timestamp,
            null,
            event.segments,
            event.userGenerated,
            event.deviceType,
            event.sessionKey,
            event.clientAppId,
            event.clientId,
            event.category,
            event.extraParams
    ) {
        // The delegated call passes null params, which leaves an empty map. This line then
        // replaces it with a copy of the source map, or with null when the source holds none.
        params = event?.params?.let { HashMap(it) }
    }

    override fun toString(): String {
        // Name, category and params are separated by spaces, and the flag follows with no
        // separator. For example, name app_act with params {a=1} and userGenerated false gives
        // "app_act <category> {a=1}usergenf=0".
        var str = eventName + " " + category + " "
        if (params != null) {
            str += "" + params
        }
        str += "usergenf=" + if (userGenerated) 1 else 0
        return str
    }

    companion object
}
