/*
 * Provides a color picker shown inside a dialog: a value (brightness) slider stacked above a hue
 * and saturation wheel, both drawn on Compose canvases. The picker keeps hue, saturation and value
 * as three separate float states taken from the incoming color. Each gesture changes one or two of
 * them and reports a new color built from all three, which the dialog passes to its updateState
 * callback. The wheel turns a point into hue (its angle plus 180 degrees) and saturation (its
 * distance over the radius), and uses the reverse mapping to place its crosshair. Its background
 * is a bitmap of full-value colors, rendered off the main thread at the width in dp and scaled to
 * the drawing size.
 */
package app.settings.colors

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.coroutines.AppDispatchers
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import app.util3.toDp
import app.util3.toPx
import kotlinx.coroutines.withContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
private fun HSVColorPicker(
    modifier: Modifier = Modifier,
    color: Color,
    onColorChange: (Color) -> Unit
) {
    // colorToHsv returns hue in degrees and saturation and value in 0..1, the same ranges the
    // wheel and slider produce.
    val hsv = color.colorToHsv()
    // Keyed on color, so a new color from the caller resets all three states; otherwise they keep
    // the values set by gestures.
    val hue = remember(color) { mutableFloatStateOf(hsv[0]) }
    val saturation = remember(color) { mutableFloatStateOf(hsv[1]) }
    val value = remember(color) { mutableFloatStateOf(hsv[2]) }
    // The measured Column width in px is used for both the slider and the wheel, which makes the
    // wheel square.
    var hueWheelSize by remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier.onSizeChanged { hueWheelSize = it.width }
    ) {
        // Nothing is drawn until the first measurement, because a zero width would give the slider
        // and wheel zero or negative sizes.
        if (hueWheelSize > 0) {
            ValueSlider(
                width = hueWheelSize.toDp(),
                hue = hue.floatValue,
                saturation = saturation.floatValue,
                value = value,
                onValueChange = { v ->
                    value.floatValue = v
                    onColorChange(Color.hsv(hue.floatValue, saturation.floatValue, value.floatValue))
                }
            )
            Spacer(Modifier.height(4.dp))
            HueAndSaturationWheel(
                width = hueWheelSize.toDp(),
                hue = hue,
                saturation = saturation,
                onColorChange = { h, s ->
                    hue.floatValue = h
                    saturation.floatValue = s
                    onColorChange(Color.hsv(hue.floatValue, saturation.floatValue, value.floatValue))
                }
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}

@Composable
private fun HueAndSaturationWheel(
    width: Dp,
    hue: State<Float>,
    saturation: State<Float>,
    onColorChange: (Float, Float) -> Unit
) {
    val density = LocalDensity.current.density
    // The bitmap is rendered at the size in dp and scaled up to the drawing size.
    val hueSatRadiusDp = width.toPx() / density

    // Stays null until createHSVBitmap finishes; until then drawWheelContent draws neither the
    // wheel nor the crosshair.
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }

    val selectorSizePx = ColorScreenDefaults.paddingSmall.toPx()
    val borderWidthAdjust = ColorScreenDefaults.borderWidth.toPx()
    // Half the selector size, truncated to whole px, insets the wheel so the crosshair can reach
    // its edge without being clipped. For example, with a 300px width and an 8px selector,
    // offsetAdjust is 4, diameter is 292, radius is 146 and the center is at 150,150.
    val offsetAdjust = (selectorSizePx / 2).toInt()
    val diameter = (width.toPx() - offsetAdjust * 2).toInt()
    val radius = diameter / 2
    val centerPosition = (radius + offsetAdjust).toFloat()
    val center = Offset(centerPosition, centerPosition)
    // hueSaturationToOffset works in the wheel's own square from 0 to diameter, so the inset is
    // added to get canvas coordinates. Keyed on hue and saturation, the crosshair follows color
    // changes made from outside the wheel.
    var offset by remember(hue.value, saturation.value) {
        mutableStateOf(
            hueSaturationToOffset(hue.value, saturation.value, radius.toFloat()) +
                Offset(offsetAdjust.toFloat(), offsetAdjust.toFloat())
        )
    }

    // Runs again when the width in dp changes, replacing the bitmap with one of the new size.
    LaunchedEffect(hueSatRadiusDp) {
        bitmap = createHSVBitmap(hueSatRadiusDp.toInt()).asImageBitmap()
    }

    Canvas(
        modifier = Modifier
            .size(width)
            .pointerInput(bitmap) {
                // The tap is shifted back by the inset before mapping, because
                // offsetToHueSaturation measures from the wheel's top-left corner.
                detectTapGestures { tapOffset ->
                    val (newHue, newSaturation) = offsetToHueSaturation(
                        tapOffset - Offset(offsetAdjust.toFloat(), offsetAdjust.toFloat()),
                        radius.toFloat()
                    )
                    onColorChange(newHue, newSaturation)
                    val dx = tapOffset.x - center.x
                    val dy = tapOffset.y - center.y
                    // Keep the selector on the wheel
                    offset = if (sqrt(dx * dx + dy * dy) <= radius.toFloat()) {
                        tapOffset
                    } else {
                        // Adding pi to the angle and subtracting cos and sin equals moving from
                        // the center toward the touch by exactly radius, so a touch outside the
                        // wheel pins the crosshair to the rim in the same direction.
                        val angle = atan2(dy, dx) + Math.PI
                        Offset(
                            (center.x - cos(angle) * radius).toFloat(),
                            (center.y - sin(angle) * radius).toFloat()
                        )
                    }
                }
            }
            .pointerInput(bitmap) {
                // Does the same mapping and rim clamping as the tap handler, once for each drag
                // event.
                detectDragGestures { change, _ ->
                    val (newHue, newSaturation) = offsetToHueSaturation(
                        change.position - Offset(offsetAdjust.toFloat(), offsetAdjust.toFloat()),
                        radius.toFloat()
                    )
                    onColorChange(newHue, newSaturation)
                    val dx = change.position.x - center.x
                    val dy = change.position.y - center.y
                    // Keep the selector on the wheel
                    offset = if (sqrt(dx * dx + dy * dy) <= radius.toFloat()) {
                        change.position
                    } else {
                        val angle = atan2(dy, dx) + Math.PI
                        Offset(
                            (center.x - cos(angle) * radius).toFloat(),
                            (center.y - sin(angle) * radius).toFloat()
                        )
                    }
                }
            }
    ) {
        drawWheelContent(bitmap, offsetAdjust, diameter, selectorSizePx, borderWidthAdjust, offset)
    }

    // On leaving composition, recycles the bitmap held at that moment, unless it is already
    // recycled.
    DisposableEffect(Unit) {
        onDispose {
            bitmap?.let {
                val androidBitmap = it.asAndroidBitmap()
                if (!androidBitmap.isRecycled) androidBitmap.recycle()
            }
        }
    }
}

private fun DrawScope.drawWheelContent(
    bitmap: ImageBitmap?,
    offsetAdjusted: Int,
    diameter: Int,
    selectorSize: Float,
    borderWidth: Float,
    offset: Offset
) {
    // The image is drawn scaled into the inset square; high filter quality smooths the upscaling
    // of the bitmap, which is sized in dp.
    bitmap?.let {
        // Drawing coordinates start at the top left, 0,0 of the canvas; so we also
        // offset based on the selector padding
        drawImage(
            it,
            dstOffset = IntOffset(offsetAdjusted, offsetAdjusted),
            dstSize = IntSize(diameter, diameter),
            filterQuality = FilterQuality.High
        )
        // The crosshair is two perpendicular lines, each twice the selector size long, centered on
        // offset.
        if (offset != Offset.Unspecified) {
            drawLine(
                color = ColorScreenDefaults.selectorColor,
                start = Offset(offset.x, offset.y - selectorSize),
                end = Offset(offset.x, offset.y + selectorSize),
                strokeWidth = borderWidth
            )
            drawLine(
                color = ColorScreenDefaults.selectorColor,
                start = Offset(offset.x - selectorSize, offset.y),
                end = Offset(offset.x + selectorSize, offset.y),
                strokeWidth = borderWidth
            )
        }
    }
}

/**
 * Hue is the angle around the center, shifted by pi into (0, 2pi] and turned into degrees. For
 * example, a point straight right of the center has atan2 0, which gives hue 180, and a point
 * straight left gives 360. The center itself gives atan2(0, 0) = 0, so hue 180 with saturation 0.
 */
private fun offsetToHueSaturation(offset: Offset, radius: Float): Pair<Float, Float> {
    val dx = offset.x - radius
    val dy = offset.y - radius
    val distance = sqrt(dx * dx + dy * dy)
    val hue = (atan2(dy, dx) + Math.PI).toFloat() * 180 / Math.PI.toFloat()
    // Touches beyond the rim are capped at full saturation rather than exceeding 1.
    val saturation = minOf(1f, distance / radius)
    return hue to saturation
}

private fun hueSaturationToOffset(hue: Float, saturation: Float, radius: Float): Offset {
    // Reverses offsetToHueSaturation: subtracting 180 degrees is the same as adding 180 modulo
    // 360. For example, hue 180 gives angle 0, which places the point at radius plus distance on
    // x, to the right of the center.
    val angle = Math.toRadians(((hue + 180) % 360).toDouble())
    val distance = saturation * radius
    return Offset(cos(angle).toFloat() * distance + radius, sin(angle).toFloat() * distance + radius)
}

/**
 * Uses the same angle-to-hue formula as offsetToHueSaturation, so the colors under the crosshair
 * match the colors it reports.
 */
private suspend fun createHSVBitmap(hsvDimen: Int): Bitmap = withContext(AppDispatchers.default) {
    val radius = hsvDimen / 2f
    // Pixels left at 0 are fully transparent, so only the disc is visible in the square bitmap.
    val colors = IntArray(hsvDimen * hsvDimen)

    for (y in 0 until hsvDimen) {
        for (x in 0 until hsvDimen) {
            val dx = x - radius
            val dy = y - radius
            val distance = sqrt(dx * dx + dy * dy)
            // Value is fixed at 1 here; the slider's value is applied only to the reported color,
            // not to this background.
            if (distance <= radius) {
                val hue = (atan2(dy, dx) + Math.PI).toFloat() * 180 / Math.PI.toFloat()
                val saturation = distance / radius
                colors[hsvDimen * y + x] = Color.hsv(hue, saturation, 1f).toArgb()
            }
        }
    }
    Bitmap.createBitmap(
        hsvDimen, hsvDimen, Bitmap.Config.ARGB_8888
    ).apply {
        // The stride equals the width because the array is filled row by row with the index
        // hsvDimen * y + x.
        setPixels(
            colors, 0, hsvDimen, 0, 0, hsvDimen, hsvDimen
        )
    }
}

@Composable
private fun ValueSlider(
    width: Dp,
    hue: Float,
    saturation: Float,
    value: State<Float>,
    onValueChange: (Float) -> Unit
) {
    // The thumb radius is taken from the track at both ends, so the thumb stays inside the canvas
    // at positions 0 and widthPx.
    val radius = ColorScreenDefaults.iconSize.toPx()
    val widthPx = width.toPx() - 2 * radius
    // The position is the distance along the track, in px. For example, with a 300px width and a
    // 24px radius, widthPx is 252, so value 0.5 puts the thumb at 126.
    var valueSliderPosition by remember(value.value) { mutableFloatStateOf(value.value * widthPx) }
    val selectedColor = Color.hsv(hue, saturation, value.value)

    Canvas(
        modifier = Modifier
            .size(width, ColorScreenDefaults.sliderHeight)
            .pointerInput(Unit) {
                // Subtracting the radius makes the tap point the thumb's center. A tap at x=150 in
                // the example above gives 126, and the value reported is 126 / 252 = 0.5.
                detectTapGestures { offset ->
                    valueSliderPosition = (offset.x - radius).coerceIn(0f, widthPx)
                    onValueChange(valueSliderPosition / widthPx)
                }
            }
            .pointerInput(Unit) {
                // Drags move the thumb relative to where it was, clamped to the track, rather than
                // jumping to the touch point.
                detectHorizontalDragGestures { _, dragAmount ->
                    valueSliderPosition = (valueSliderPosition + dragAmount).coerceIn(0f, widthPx)
                    onValueChange(valueSliderPosition / widthPx)
                }
            }
    ) {
        drawValueSliderCanvas(hue, saturation, widthPx, radius, selectedColor, valueSliderPosition)
    }
}

private fun DrawScope.drawValueSliderCanvas(
    hue: Float,
    saturation: Float,
    trackWidthPx: Float,
    radiusPx: Float,
    selectedColor: Color,
    offsetX: Float
) {
    // The track runs from black to the current hue and saturation at full value, so every point on
    // it shows the color that value would produce.
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color.Black, Color.hsv(hue, saturation, 1f)),
        startX = radiusPx,
        endX = radiusPx + trackWidthPx
    )
    drawRect(
        brush = gradient,
        topLeft = Offset(radiusPx, 0f),
        size = size.copy(width = trackWidthPx)
    )
    // The white circle, covered by a slightly smaller circle of the selected color, leaves a ring
    // of SLIDER_BORDER_DP around the thumb.
    drawCircle(
        color = Color.White,
        radius = radiusPx,
        center = Offset(offsetX + radiusPx, size.height / 2)
    )
    drawCircle(
        color = selectedColor,
        radius = radiusPx - SLIDER_BORDER_DP.dp.toPx(),
        center = Offset(offsetX + radiusPx, size.height / 2)
    )
}

private const val SLIDER_BORDER_DP = 2

@Composable
fun HSVColorPickerDialog(
    color: Color,
    onDismiss: (Color?) -> Unit
) {
    // The content lambda ignores its first three parameters; every color change is passed to
    // updateState, and the argument of onDismissRequest goes to onDismiss unchanged.
    LorsaLia<Color>(
        stringResource(ResourceIds2.colorPickerTitle),
        stringResource(android.R.string.ok),
        stringResource(android.R.string.cancel),
        null,
        onDismissRequest = { onDismiss(it) }
    ) { _, _, _, updateState ->
        HSVColorPicker(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp),
            color = color,
            onColorChange = { updateState(it) }
        )
    }
}

/**
 * Uses the platform's colorToHSV on the ARGB int, which fills the array as hue, saturation and
 * value.
 */
private fun Color.colorToHsv(): FloatArray {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(this.toArgb(), hsv)
    return hsv
}
