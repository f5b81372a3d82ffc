package app.pageconfig

/**
 * followApiNameSpace defaults to "utility" when not given.
 */
data class PCTNetworkConfig(
    val userAgent: String,
    val host: String,
    val nameSpace: String,
    val followApiNameSpace: String = "utility"
)
