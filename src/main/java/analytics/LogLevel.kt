package analytics

enum class LogLevel(@JvmField val level: AnalyticsManager.LogLevel) {
    
    NONE(AnalyticsManager.LogLevel.YSNLogLevelNone),
    BASIC(AnalyticsManager.LogLevel.YSNLogLevelBasic),
    VERBOSE(AnalyticsManager.LogLevel.YSNLogLevelVerbose);
    
    val levelValue: Int
        get() = level.level
    
    companion object {
        
        fun fromSdkLevel(value: AnalyticsManager.LogLevel): LogLevel {
            // Maps by ordinal, so these constants must stay in the same order as
            // AnalyticsManager.LogLevel.
            return values()[value.ordinal]
        }
    }
}
