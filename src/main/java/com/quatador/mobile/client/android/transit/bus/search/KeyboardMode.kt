/*
 * Holds which of two keyboard types is selected, plus its visibility, as immutable values; off, on
 * and swapType return either a new mode or this same instance, so callers must store the result.
 */
package com.quatador.mobile.client.android.transit.bus.search

sealed class KeyboardMode(
    open val display: Boolean
) {
    data class BusKeyboard(override val display: Boolean) : KeyboardMode(display)
    data class DeviceKeyboard(override val display: Boolean) : KeyboardMode(display)

    val off: KeyboardMode
        get() = if (display) inverted() else this

    val on: KeyboardMode
        get() = if (!display) inverted() else this

    // Switches to the other keyboard type only while a keyboard is shown
    val swapType: KeyboardMode
        get() = if (!display) this
        else when (this) {
            is DeviceKeyboard -> BusKeyboard(display)
            is BusKeyboard -> DeviceKeyboard(display)
        }

    /**
     * Flips visibility but keeps the type, e.g. BusKeyboard(true) becomes BusKeyboard(false).
     */
    private fun inverted(): KeyboardMode = when (this) {
        is BusKeyboard -> BusKeyboard(!display)
        is DeviceKeyboard -> DeviceKeyboard(!display)
    }
}
