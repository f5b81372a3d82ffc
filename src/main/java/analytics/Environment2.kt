/*
 * Wraps each NativeAnalytics.Environment; Builder.setEnvironment stores the wrapped value, and
 * toString delegates to it.
 */
package analytics

enum class Environment2(@JvmField val environment: NativeAnalytics.Environment) {
    
    DEVELOPMENT(NativeAnalytics.Environment.DEVELOPMENT),
    DOGFOOD(NativeAnalytics.Environment.DOGFOOD),
    PRODUCTION(NativeAnalytics.Environment.PRODUCTION);
    
    override fun toString(): String {
        return environment.toString()
    }
}
