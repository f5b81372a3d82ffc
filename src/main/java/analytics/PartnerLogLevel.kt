package analytics

internal object PartnerLogLevel {
    /** The partner SDK logs only when analytics logs verbosely. */
    @JvmStatic
    fun get(level: NativeAnalytics.LogLevel): Boolean = level == NativeAnalytics.LogLevel.YSNLogLevelVerbose
}
