package app.util3

import androidx.annotation.DimenRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Helper to read a dimension resource as a TextUnit
 */
@Composable
fun textUnitResource(@DimenRes id: Int): TextUnit = dimensionResource(id = id).toSp()

/**
 * Helper to convert an Int pixel value to Dp
 */
@Composable
fun dimenResToDp(id: Int): Float = with(LocalDensity.current) { id.toDp().value }

/**
 * Helper to convert TextUnit to Dp
 */
@Composable
fun TextUnit.toDpFromTextUnit(): Float = with(LocalDensity.current) { toDp().value }

/**
 * Extension to convert an Int pixel value to Dp
 */
@Composable
fun Int.toDp(): Dp = with(LocalDensity.current) { this@toDp.toDp() }

/**
 * Extension to convert Dp to px
 */
@Composable
fun Dp.toPx(): Float = with(LocalDensity.current) { this@toPx.toPx() }

/**
 * Extension to convert Dp to Sp
 */
@Composable
fun Dp.toSp(): TextUnit = with(LocalDensity.current) { this@toSp.toSp() }
