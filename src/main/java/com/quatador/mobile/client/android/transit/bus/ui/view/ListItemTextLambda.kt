/*
 * Draws one clickable text row per index of a lazily indexed list. It casts items[index] to String
 * and wraps a remembered IndexedClickAction in a clickable modifier. It then renders the text at
 * 14 sp, using the theme's text color and padding.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import C.b_2
import S.o1_2
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.r_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bus.theme.BusTheme

/**
 * List item rendering lambda.
 */
class ListItemTextLambda(
    private val items: List<Any?>,
    private val onClick: (Int) -> Unit,
) : (b_2, Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    fun renderListItem(itemScope: b_2, index: Int, composer: Composer, changed: Int) {
        // itemScope's change bits sit in 0xe and index's in 0x70. In each, 4 or 32 means changed
        // and 2 or 16 means unchanged.
        var dirty = if ((changed and 0xe) == 0) {
            changed or if (composer.changed(itemScope)) 4 else 2
        } else {
            changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Worked example: with caller flags 0x80 and both arguments unchanged, dirty is 0x92 =
        // 146, so the row skips. With caller flags 0, dirty masks to 0x12 and the row never skips.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }

            // Throws if the index is out of range or the item is not a String.
            val text = items[index] as String
            composer.startReplaceableGroup(-58905653)
            val fontSize = 14.sp

            composer.startReplaceableGroup(-1664463509)
            val onClickChanged = composer.changed(onClick)
            // The index bits decide the result: 0x20 (changed) forces a rebuild, 0x10 (same) does
            // not, and 0x00 (unknown) asks the composer. For example, 0x00 xor 0x30 is 0x30, which
            // is greater than 32. A rebuild makes the click report the current row's index.
            val invalid = ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32) or onClickChanged
            var clickAction = composer.rememberedValue()
            if (invalid || clickAction === Composer.Empty) {
                clickAction = IndexedClickAction(onClick, index)
                composer.updateRememberedValue(clickAction)
            }
            composer.endReplaceableGroup()

            // clickable comes earlier in the chain than padding, so the padded area is part of the
            // click target.
            val paddingModifier = r_2.h(Modifier.clickable(onClick = clickAction as () -> Unit), 0.0f, 1, null)
            val verticalPadding = 16.dp

            // The text color is read from the theme's color scheme through the composer, so a
            // scheme change reaches this row.
            o1_2.b(
                text,
                paddingModifier.padding(
                    horizontal = getHorizontalPadding(),
                    vertical = verticalPadding
                ),
                composer.consume(BusTheme.getLocalColorScheme()).getTextColor(),
                fontSize,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3072,
                0,
                131056
            )
            composer.endReplaceableGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Lets the row renderer be passed as an itemsIndexed-style content lambda.
     */
    override fun invoke(
        p1: b_2,
        p2: Int,
        p3: Composer,
        p4: Int
    ) = renderListItem(p1, p2, p3, p4)
}
