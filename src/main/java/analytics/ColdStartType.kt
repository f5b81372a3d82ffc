/*
 * Cold-start kinds whose toString returns a snake_case label, which Analytics2.trackColdStart uses
 * as the event name.
 */
package analytics

enum class ColdStartType(private val label: String) {
    FRESH_CONTENT("cold_start_fresh_content"),
    NO_CONTENT("cold_start_no_content"),
    STALE_CONTENT("cold_start_stale_content"),
    CONTENT_REFRESH("cold_start_content_refresh");
    
    override fun toString(): String = label
}
