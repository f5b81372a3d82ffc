/*
 * Holds two fixed lambdas, each wrapped once by c_2.c with its own key and then shared for as long
 * as the object lives. `lambda-1` takes four arguments and only runs the o_2 trace hooks around an
 * empty body. `lambda-2` builds a column node step by step and places two TrainInput rows with the
 * same label, text and flag -1; the second row also passes ResourceIds.inputIcon. In `lambda-2`
 * the A/T and G/v calls nest in a fixed order, and the click handlers come from composer slots.
 */
package railway.ui

import androidx.compose.runtime.R0_2
import androidx.compose.runtime.i_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2
import androidx.compose.runtime.v1_2
import androidx.compose.ui.e_2
import app.resources2.ResourceIds
import b0.c_2
import B.M_2
import B.b_2
import B.g_2
import z0.x_2

@Suppress("ktlint:standard:function-naming", "FunctionName")
internal object TrainInputSingletons {

    /**
     * Empty click target used by the first sample row, so tapping that row does nothing.
     */
    private fun noOpFirst() {
    }

    /**
     * Empty click target used by the second sample row.
     */
    private fun noOpSecond() {
    }

    /**
     * Only when bit 0x80 of changed is set, bit 0x01 is clear and composer.k() is true does the
     * lambda call composer.L() instead of the body. For example, changed = 0x80 with k() true
     * takes that branch, while changed = 0x81 or 0x00 runs the body.
     */
    val `lambda-1`: (M_2, e_2, l_2, Int) -> Unit =
        c_2.c(-538079661, false) { _: M_2, _: e_2, composer: l_2, changed: Int ->
            if ((changed and 0x81) == 0x80 && composer.k()) {
                composer.L()
            } else {
                // Both trace calls depend on o_2.K(), and nothing runs between them, so this
                // lambda emits no content of its own.
                if (o_2.K()) {
                    o_2.W(
                        -538079661,
                        changed,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.railway.ui.ComposableSingletons${'$'}TrainInputKt.lambda-1.<anonymous> (TrainInput.kt:73)"
                    )
                }
                if (o_2.K()) {
                    o_2.V()
                }
            }
        } as (M_2, e_2, l_2, Int) -> Unit

    val `lambda-2`: (l_2, Int) -> Unit =
        c_2.c(228786129, false) { composer: l_2, changed: Int ->
            if ((changed and 0x3) == 0x2 && composer.k()) {
                // Here the mask is 0x3, and changed & 3 must equal exactly 2 with composer.k()
                // true. For example, changed = 2 takes this branch, while 3 or 0 runs the body.
                composer.L()
            } else {
                if (o_2.K()) {
                    o_2.W(
                        228786129,
                        changed,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.railway.ui.ComposableSingletons${'$'}TrainInputKt.lambda-2.<anonymous> (TrainInput.kt:163)"
                    )
                }
                // Column holding two sample inputs
                composer.A(-483455358)
                val columnModifier = e_2.a_5
                // The column's measure policy is built from b_2.a.f() and g0.c_2.a.k() before the
                // node exists, so the updater can apply it right after the node is created.
                val measurePolicy = g_2.a(b_2.a.f(), g0.c_2.a.k(), composer, 0)
                composer.A(-1323940314)
                // The key hash is read before the node starts so it can be compared with
                // updater.B() below.
                val compositeKeyHash = i_2.a(composer, 0)
                val localMap = composer.r()
                val nodeCompanion = B0.g_2.a0
                val nodeFactory = nodeCompanion.a()
                val skippableUpdate = x_2.d(columnModifier)
                // A composer whose l() is not an androidx.compose.runtime.e_2 sends control to
                // i_2.c() before the node is started.
                if (composer.l() !is androidx.compose.runtime.e_2) {
                    i_2.c()
                }
                composer.G()
                // composer.h() chooses between building a new node from nodeFactory through M and
                // calling s() on the present one; in both cases the updater then applies
                // measurePolicy and localMap.
                if (composer.h()) {
                    composer.M(nodeFactory)
                } else {
                    composer.s()
                }
                val updater = v1_2.a(composer)
                v1_2.c(updater, measurePolicy, nodeCompanion.e())
                v1_2.c(updater, localMap, nodeCompanion.g())
                val setCompositeKeyHash = nodeCompanion.b()
                // The key hash is written through t and K only when updater.h() is true or the
                // stored value differs, so an unchanged hash skips both calls.
                if (updater.h() || updater.B() != compositeKeyHash) {
                    updater.t(compositeKeyHash)
                    updater.K(compositeKeyHash, setCompositeKeyHash)
                }
                skippableUpdate(R0_2.a(R0_2.b(composer)), composer, 0)
                composer.A(2058660585)
                composer.A(-2120929328)
                var firstClickSlot = composer.B()
                val composerCompanion = l_2.a
                // On the first pass B() returns the companion's a() object, so a lambda calling
                // noOpFirst is built and handed to composer.t. Later passes get a different value
                // from B() and reuse it as the handler.
                if (firstClickSlot === composerCompanion.a()) {
                    firstClickSlot = { noOpFirst() }
                    composer.t(firstClickSlot)
                }
                val onFirstClick = firstClickSlot as () -> Unit
                composer.T()
                TrainInput(
                    null,
                    "時刻查詢",
                    "",
                    "content",
                    null,
                    -1,
                    onFirstClick,
                    composer,
                    1797552,
                    1
                )
                // The second row differs from the first only by this icon and by its flag value,
                // 1772976 instead of 1797552.
                val icon: Int? = ResourceIds.inputIcon
                composer.A(-2120921136)
                var secondClickSlot = composer.B()
                if (secondClickSlot === composerCompanion.a()) {
                    secondClickSlot = { noOpSecond() }
                    composer.t(secondClickSlot)
                }
                val onSecondClick = secondClickSlot as () -> Unit
                composer.T()
                TrainInput(
                    null,
                    "時刻查詢",
                    "",
                    "content",
                    icon,
                    -1,
                    onSecondClick,
                    composer,
                    1772976,
                    1
                )
                // T, v, T, T close the groups opened by A(2058660585), G, A(-1323940314) and
                // A(-483455358), innermost first. Keep them matched to those openings when adding
                // or removing calls.
                composer.T()
                composer.v()
                composer.T()
                composer.T()
                if (o_2.K()) {
                    o_2.V()
                }
            }
        } as (l_2, Int) -> Unit
}
