/*
 * Holds fixed padding, spacing and font-weight presets for empty-view buttons. Each preset is a
 * singleton subclass that is passed as a ButtonSpec size.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

abstract class EmptyViewSizes(
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val spacing: Dp,
    val iconSpacing: Dp,
    val fontWeight: FontWeight = FontWeight.Normal
) {
    object RegularSizes : EmptyViewSizes(
        horizontalPadding = 36.dp,
        verticalPadding = 16.dp,
        spacing = 24.dp,
        iconSpacing = 24.dp
    )

    /**
     * BusEmptyViewContent's button uses this preset. It has more horizontal padding and icon
     * spacing than RegularSizes.
     */
    object CompactSizes : EmptyViewSizes(
        horizontalPadding = 44.dp,
        verticalPadding = 18.dp,
        spacing = 24.dp,
        iconSpacing = 32.dp,
    )
}
