package analytics

enum class Environment2(@JvmField val environment: AnalyticsManager.Environment) {
    
    DEVELOPMENT(AnalyticsManager.Environment.DEVELOPMENT),
    DOGFOOD(AnalyticsManager.Environment.DOGFOOD),
    PRODUCTION(AnalyticsManager.Environment.PRODUCTION);
    
    /**
     * Gives the wrapped SDK environment's string, not this constant's name.
     */
    override fun toString(): String {
        return environment.toString()
    }
}
