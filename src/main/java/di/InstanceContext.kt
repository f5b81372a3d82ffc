/*
 * Bundles a scope with properties that are built once at construction, from the optional factory
 * or, when none is given, from Qg.b_2.a().
 */
package di

import org.koin.core.Koin
import org.koin.core.scope.Scope

class InstanceContext(
        private val koin: Koin,
        private val scope: Scope,
        private val propertiesFactory: (() -> Qg.a_2)? = null
) {
    /**
     * The factory runs only here, so getProperties() returns the same object every time.
     */
    private val properties = propertiesFactory?.invoke()
            ?: Qg.b_2.a()

    fun getProperties(): Qg.a_2 = properties
    fun getScope(): Scope = scope
}
