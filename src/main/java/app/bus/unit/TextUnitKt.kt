/*
 * Reads an Int as sp, so 14.toTextUnit() equals 14.sp.
 */
package app.bus.unit

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

fun Int.toTextUnit(): TextUnit = this.sp
