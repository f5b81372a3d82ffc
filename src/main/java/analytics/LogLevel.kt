package analytics

enum class LogLevel(@JvmField val level: NativeAnalytics.LogLevel) {
    
    NONE(NativeAnalytics.LogLevel.YSNLogLevelNone),
    BASIC(NativeAnalytics.LogLevel.YSNLogLevelBasic),
    VERBOSE(NativeAnalytics.LogLevel.YSNLogLevelVerbose);
    
    val levelValue: Int
        get() = level.getLevel()
    
    companion object {
        
        fun fromSdkLevel(value: NativeAnalytics.LogLevel): LogLevel {
            // Maps by ordinal, so these constants must stay in the same order as
            // NativeAnalytics.LogLevel.
            return values()[value.ordinal]
        }
    }
}
