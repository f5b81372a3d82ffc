/*
 * A SubModule that reports whether it is enabled, handles app start and resets its state.
 */
package app.submodule

interface PctFeature : SubModule {
    fun isEnabled(): Boolean

    fun onAppStart()

    fun resetState()
}
