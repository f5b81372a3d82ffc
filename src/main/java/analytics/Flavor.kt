package analytics

enum class Flavor(@JvmField val flavor: AnalyticsManager.Flavor) {
    
    DEVELOPMENT(AnalyticsManager.Flavor.DEVELOPMENT),
    DOGFOOD(AnalyticsManager.Flavor.DOGFOOD),
    PRODUCTION(AnalyticsManager.Flavor.PRODUCTION);
    
    /**
     * Gives the wrapped SDK flavor's string, not this constant's name.
     */
    override fun toString(): String {
        return flavor.toString()
    }
}
