/*
 * Shows one line of text on a background of bubbleColor. The caller's modifier gets that colour
 * through c_2.a with shape g_2.c(T0.h_2.D(59)), and is then wrapped by o_2.j with 12 and 2. The
 * text uses the theme's badge text colour with fontSize 16 and lineHeight 24. A dirty bitmask
 * built from changed and defaults decides whether the body runs, and a restart lambda registered
 * at the end calls the function again with the same arguments.
 */
package railway.ui

import androidx.compose.foundation.c_2
import androidx.compose.runtime.F0_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2
import androidx.compose.ui.e_2
import bus.theme.LocalBusColors
import bus.theme.textUnitOf
import H.g_2
import H0.A_2
import H0.N_2
import S.o1_2
import S0.t_2

fun TrainNameText(
    modifier: e_2?,
    text: String,
    bubbleColor: Long,
    composer: l_2,
    changed: Int,
    defaults: Int,
) {
    // dirty gives modifier the bits 0x6, text 0x30 and bubbleColor 0x180. A defaults bit (1, 2 or
    // 4) fills that parameter's field; otherwise U, or f for the Long colour, gives the higher of
    // the two values when it returns true.
    var dirty = changed
    val restartComposer = composer.j(-108148066)
    val modifierDefaulted = defaults and 1
    var currentModifier = modifier
    if (modifierDefaulted != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        dirty = (if (restartComposer.U(modifier)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or if (restartComposer.U(text)) 32 else 16
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x180) == 0) {
        dirty = dirty or if (restartComposer.f(bubbleColor)) 256 else 128
    }
    // Skips when no parameter has changed
    if ((dirty and 0x93) == 146 && restartComposer.k()) {
        // 0x93 keeps bit 0 and the low bit of each field, and L() is used only when the result is
        // 146 and k() holds. For example, 2 + 16 + 128 with bit 0 clear gives 146. A true from
        // U(text) gives 32, which masks to 0, so the body runs. A defaulted modifier (6) still
        // masks to 2.
        restartComposer.L()
    } else {
        if (modifierDefaulted != 0) {
            // The default e_2.a_5 is substituted only on the body path. On the L() path
            // currentModifier keeps the passed value, possibly null, and the restart lambda
            // captures that value.
            currentModifier = e_2.a_5
        }
        if (o_2.K()) {
            o_2.W(
                -108148066,
                dirty,
                -1,
                "com.quatador.mobile.client.android.abu.bus.railway.ui.TrainNameText (TrainTypeText.kt:23)"
            )
        }
        val overflow = t_2.a.b()
        val baseStyle: N_2 = restartComposer.p(o1_2.d())
        val textAlign = S0.j_2.b.a()
        // Both sizes go through textUnitOf with the same composer, and the badge colour is read
        // from LocalBusColors on every pass through the body.
        val fontSize = textUnitOf(16, restartComposer, 6)
        val lineHeight = textUnitOf(24, restartComposer, 6)
        // N_2.c builds the style from baseStyle, supplying only colour, fontSize, textAlign,
        // lineHeight and A_2(true); every other position gets null or zero.
        val style = N_2.c(
            baseStyle,
            restartComposer.p(LocalBusColors).badgeTextColor,
            fontSize,
            null,
            null,
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            textAlign,
            0,
            lineHeight,
            null,
            A_2(true),
            null,
            0,
            0,
            null,
            16089084,
            null
        )
        // The colour is applied to currentModifier before o_2.j wraps the result. (dirty shr 3)
        // and 0xe moves text's field from 0x30 down to 0x6, so a dirty value of 32 passes 4 and a
        // value of 16 passes 2.
        o1_2.b(
            text,
            androidx.compose.foundation.layout.o_2.j(
                c_2.a(currentModifier, bubbleColor, g_2.c(T0.h_2.D(59))),
                T0.h_2.D(12),
                T0.h_2.D(2)
            ),
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            overflow,
            false,
            1,
            0,
            null,
            style,
            restartComposer,
            (dirty shr 3) and 0xe,
            3120,
            55292
        )
        if (o_2.K()) {
            o_2.V()
        }
    }
    val scopeUpdate = restartComposer.m()
    // m() may return null; only a non-null result gets a restart lambda. That lambda passes
    // changed with bit 0 added through F0_2.a and passes defaults unchanged.
    if (scopeUpdate != null) {
        val finalModifier = currentModifier
        scopeUpdate.a { nextComposer: l_2, _: Int ->
            TrainNameText(finalModifier, text, bubbleColor, nextComposer, F0_2.a(changed or 1), defaults)
        }
    }
}
