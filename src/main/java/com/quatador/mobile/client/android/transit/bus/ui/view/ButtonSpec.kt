/*
 * Holds one button's type, size and enabled flag; the defaults give an enabled, regular-size
 * primary button.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

data class ButtonSpec(
    val buttonType: ButtonType = ButtonType.Primary(),
    val size: EmptyViewSizes = EmptyViewSizes.RegularSizes,
    val enable: Boolean = true
)
