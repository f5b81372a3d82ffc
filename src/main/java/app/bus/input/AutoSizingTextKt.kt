/*
 * Picks the largest font size, stepping down from maxFontSize, at which the text fits the
 * constraints of the surrounding BoxWithConstraints, then draws it with a Text at that size. The
 * measuring uses a remembered TextMeasurer, but the search itself is not remembered, so it runs
 * again each time the box content composes. Line height always follows the chosen size times
 * lineHeightMultiplier, and measuring and drawing share the same softWrap-based maxLines and
 * overflow rules.
 */
package app.bus.input

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.bus.unit.toTextUnit
import kotlin.math.max

/**
 * 从 maxFontSize 开始按 step 逐步缩小字号，直到文本在可用空间内放得下或到达 minFontSize。
 */
@Composable
internal fun AutoSizingText(
    text: String,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit,
    minFontSize: TextUnit = 10.toTextUnit(),
    style: TextStyle,
    step: Float = 1f,
    lineHeightMultiplier: Float = 1.2f, // 现在这个linHeight有用到！
    softWrap: Boolean = false
) {
    // check throws IllegalStateException on bad arguments; equal max and min sizes pass.
    check(maxFontSize >= minFontSize) { "maxFontSize must be greater than minFontSize" }
    check(maxFontSize.value > 0 && minFontSize.value > 0) { "font size must be greater than 0" }
    check(step > 0) { "step must be greater than 0" }
    check(lineHeightMultiplier > 0) { "lineHeightMultiplier must be greater than 0" }

    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val (fontSize, lineHeight) = run {

            // Sizes are handled as raw floats and turned back into sp. With max 20, min 10, step 3
            // and multiplier 1.2, sizes 20 (line height 24), 17, 14 and 11 are measured, then 10
            // is taken unmeasured.
            var tmpTextSize = maxFontSize.value
            val minTextSize = minFontSize.value
            var tmpLineHeightSize = tmpTextSize * lineHeightMultiplier

            // 测量当前字号，放不下就缩小，直到放得下或到达最小字号
            while (true) {
                val sizedStyle = style.copy(
                    fontSize = tmpTextSize.sp,
                    lineHeight = tmpLineHeightSize.sp
                )
                // With softWrap true the text is held to one line. Otherwise the line count is
                // unlimited, and only explicit newlines break lines, because measuring never
                // wraps.
                val maxLines = if (softWrap) {
                    1
                } else {
                    Int.MAX_VALUE
                }
                val result = textMeasurer.measure(
                    text = text,
                    style = sizedStyle,
                    overflow = if (softWrap && tmpTextSize <= minTextSize) {
                        TextOverflow.Ellipsis // 缩到最小的时候，把多占的字换成...
                    } else {
                        TextOverflow.Clip
                    },
                    softWrap = false, // 测量时不自动换行
                    maxLines = maxLines,
                    constraints = this.constraints
                )
                if (!result.didOverflowWidth && !result.didOverflowHeight) {
                    break
                }
                tmpTextSize = max(minTextSize, tmpTextSize - step) // 最小不能超过minTextSize
                tmpLineHeightSize = tmpTextSize * lineHeightMultiplier
                // Reaching the minimum ends the loop without measuring that size, so the result
                // may still overflow and is then ellipsized or clipped.
                if (tmpTextSize <= minTextSize) {
                    break
                }
            }
            tmpTextSize.sp to tmpLineHeightSize.sp
        }

        Text(
            text = text,
            modifier = Modifier.wrapContentSize(),
            style = style.copy(
                fontSize = fontSize,
                lineHeight = lineHeight
            ),
            maxLines = if(softWrap) 1 else Int.MAX_VALUE,
            overflow = if (softWrap && fontSize.value <= minFontSize.value) {
                TextOverflow.Ellipsis
            } else {
                TextOverflow.Clip
            },
        )
    }
}
