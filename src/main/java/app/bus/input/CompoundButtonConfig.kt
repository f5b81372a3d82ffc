/*
 * Holds one Dp horizontal padding value as an immutable, comparable data class.
 */
package app.bus.input

import androidx.compose.ui.unit.Dp

data class CompoundButtonConfig(
    val horizontalPadding: Dp,
)
