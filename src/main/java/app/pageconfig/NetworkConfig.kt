/*
 * Holds the HTTP client settings; namespace and baseUrl() just return nameSpace and host.
 */
package app.pageconfig

data class NetworkConfig(
    val userAgent: String,
    val host: String,
    val nameSpace: String,
    val followApiNameSpace: String = "utility"
) {
    val namespace: String get() = nameSpace
    fun baseUrl(): String = host
}
