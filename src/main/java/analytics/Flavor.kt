/*
 * Wraps each NativeAnalytics.Flavor; Builder.setFlavor stores the wrapped value and marks the
 * flavor as set.
 */
package analytics

enum class Flavor(@JvmField val flavor: NativeAnalytics.Flavor) {
    
    DEVELOPMENT(NativeAnalytics.Flavor.DEVELOPMENT),
    DOGFOOD(NativeAnalytics.Flavor.DOGFOOD),
    PRODUCTION(NativeAnalytics.Flavor.PRODUCTION);
    
    override fun toString(): String {
        return flavor.toString()
    }
}
