/*
 * Places an origin row, a destination row and a swap button in the constraint layout noted below.
 * The origin row is tied to destinationRef, the destination row to originRef, and the swap button
 * only to parent anchors. A measurer, a layout scope and a state value are kept in composer slots,
 * and W0.j_2.f turns them into the measure policy and callback that z0.x_2.a and the content
 * lambda use. Each click lambda forwards to its matching callback and is rebuilt only when U
 * reports that callback changed. A station of null shows an empty name.
 */
package railway.ui

import android.content.Context
import androidx.compose.foundation.c_2
import androidx.compose.runtime.F0_2
import androidx.compose.runtime.g1_2
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2
import androidx.compose.ui.e_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.resources2.ResourceIds2
import app.train.TrainStation
import bus.theme.LocalBusColors
import H.g_2
import S.c0_2
import W0.x_2
import W0.z_2

fun TrainStationInputs(
    modifier: e_2?,
    origin: TrainStation?,
    destination: TrainStation?,
    onOriginClicked: () -> Unit,
    onDestinationClicked: () -> Unit,
    onSwapButtonClick: () -> Unit,
    composer: l_2,
    changed: Int,
    defaults: Int,
) {
    // dirty gives each parameter its own field: modifier 0x6, origin 0x30, destination 0x180,
    // onOriginClicked 0xc00, onDestinationClicked 0x6000 and onSwapButtonClick 0x30000. A set
    // defaults bit fills that field; otherwise U (the stations) or D (the callbacks) gives the
    // higher value when it returns true and the lower value when it returns false.
    var dirty = changed
    val restartComposer = composer.j(-123984731)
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
        dirty = dirty or if (restartComposer.U(origin)) 32 else 16
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x180) == 0) {
        dirty = dirty or if (restartComposer.U(destination)) 256 else 128
    }
    if ((defaults and 8) != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or if (restartComposer.D(onOriginClicked)) 2048 else 1024
    }
    if ((defaults and 0x10) != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0x6000) == 0) {
        dirty = dirty or if (restartComposer.D(onDestinationClicked)) 16384 else 8192
    }
    if ((defaults and 0x20) != 0) {
        dirty = dirty or 0x30000
    } else if ((changed and 0x30000) == 0) {
        dirty = dirty or if (restartComposer.D(onSwapButtonClick)) 131072 else 65536
    }
    // Skips when no parameter has changed
    if ((0x12493 and dirty) == 74898 && restartComposer.k()) {
        // 0x12493 keeps bit 0 and the low bit of each of the six fields. The result equals 74898
        // only when every field took its lower value and bit 0 is clear, for example 2 + 16 + 128
        // + 1024 + 8192 + 65536 = 74898. A true from D(onSwapButtonClick) gives 131072, which
        // masks to 0, so the body runs.
        restartComposer.L()
    } else {
        if (modifierDefaulted != 0) {
            // The default is substituted only here. On the L() path currentModifier stays as
            // passed, possibly null, and the restart lambda captures it as is.
            currentModifier = e_2.a_5
        }
        if (o_2.K()) {
            o_2.W(
                -123984731,
                dirty,
                -1,
                "com.quatador.mobile.client.android.abu.bus.railway.ui.TrainStationInputs (TrainStationInputs.kt:30)"
            )
        }
        // The context is read once per pass so the swap semantics lambda can look up its string.
        // D(context) below rebuilds that lambda when the context object changes.
        val context: Context = restartComposer.p(AndroidCompositionLocals_androidKt.g())
        // Constraint layout: measurer, scope and helper state are remembered across compositions
        restartComposer.A(-270267587)
        restartComposer.A(-3687241)
        var measurerSlot = restartComposer.B()
        val composerCompanion = l_2.a
        // All three slots follow the same test. A new measurer, scope or g1_2.k(false, …) value is
        // made only when B() returns the companion's a() object, so later passes reuse the same
        // three objects and the content lambda keeps working with one scope.
        if (measurerSlot === composerCompanion.a()) {
            measurerSlot = x_2()
            restartComposer.t(measurerSlot)
        }
        restartComposer.T()
        val measurer = measurerSlot as x_2
        restartComposer.A(-3687241)
        var scopeSlot = restartComposer.B()
        if (scopeSlot === composerCompanion.a()) {
            scopeSlot = W0.l_2()
            restartComposer.t(scopeSlot)
        }
        restartComposer.T()
        val layoutScope = scopeSlot as W0.l_2
        restartComposer.A(-3687241)
        var stateSlot = restartComposer.B()
        if (stateSlot === composerCompanion.a()) {
            stateSlot = g1_2.k(false, null, 2, null)
            restartComposer.t(stateSlot)
        }
        restartComposer.T()
        // W0.j_2.f returns two values. The measure policy goes to z0.x_2.a, and onHelpersChanged
        // is called from the content lambda when layoutScope.b() moves.
        val (measurePolicy, onHelpersChanged) =
            W0.j_2.f(257, layoutScope, stateSlot as l0_2, measurer, restartComposer, 4544)

        val content: (l_2, Int) -> Unit = { contentComposer: l_2, contentChanged: Int ->
            if (((contentChanged and 0xb) xor 2) == 0 && contentComposer.k()) {
                // (contentChanged & 0xb) xor 2 is zero only when those bits equal exactly 2. For
                // example, 2 or 6 take the L() branch when k() holds, while 3 or 10 run the body.
                contentComposer.L()
            } else {
                // The value of b() is taken before c() so it can be compared with the value after
                // all three children have been placed.
                val previousHelpersHash = layoutScope.b()
                layoutScope.c()
                contentComposer.A(-1337193997)
                // The three refs are taken in a fixed order: a() for origin, b() for destination
                // and c() for swap. Swapping these lines changes which child each constraint
                // lambda targets.
                val refs = layoutScope.f()
                val originRef = refs.a()
                val destinationRef = refs.b()
                val swapRef = refs.c()
                val companion = e_2.a_5

                contentComposer.A(-1844248147)
                val destinationRefChanged = contentComposer.U(destinationRef)
                var originConstraintsSlot = contentComposer.B()
                // The lambda captures destinationRef, so it is rebuilt when U reports
                // destinationRef changed or when the slot still holds the companion's a() object.
                // Otherwise the stored lambda, with the ref it captured, is reused.
                if (destinationRefChanged || originConstraintsSlot === l_2.a.a()) {
                    // Origin is linked through g().d() and the parent's g().e() to g().b() and
                    // destinationRef.e(). The fourth float argument, T0.h_2.D(12), is the only
                    // non-zero number passed.
                    originConstraintsSlot = { constrainScope: W0.e_2 ->
                        val parentAnchor = constrainScope.g().e()
                        val destinationAnchor = destinationRef.e()
                        W0.e_2.n(
                            constrainScope,
                            constrainScope.g().d(),
                            parentAnchor,
                            constrainScope.g().b(),
                            destinationAnchor,
                            0f, 0f, 0f, T0.h_2.D(12), 0f, 0f, 0f, 0f, 0f, 0f,
                            16240,
                            null
                        )
                    }
                    contentComposer.t(originConstraintsSlot)
                }
                val originConstraints = originConstraintsSlot as (W0.e_2) -> Unit
                contentComposer.T()
                // layoutScope.d attaches originRef and its constraint lambda to a fresh e_2.a_5
                // rather than to currentModifier, which is used only on the outer node.
                val originModifier = layoutScope.d(companion, originRef, originConstraints)
                val originLabel = E0.i_2.a(ResourceIds2.originLabel, contentComposer, 0)
                val originPlaceholder = E0.i_2.a(ResourceIds2.originPlaceholder, contentComposer, 0)
                // A null origin gives an empty name string; originPlaceholder is passed to
                // TrainInput as a separate argument.
                val originName = origin?.name ?: ""
                val originDescription = ResourceIds2.originDescription
                contentComposer.A(-1844228331)
                // The wrapper calls onOriginClicked at click time and is rebuilt only when U
                // reports a different callback or the slot still holds the companion's a() object.
                val originClickChanged = contentComposer.U(onOriginClicked)
                var originClickSlot = contentComposer.B()
                if (originClickChanged || originClickSlot === l_2.a.a()) {
                    originClickSlot = { onOriginClicked() }
                    contentComposer.t(originClickSlot)
                }
                val onOriginClick = originClickSlot as () -> Unit
                contentComposer.T()
                TrainInput(
                    originModifier,
                    originLabel,
                    originPlaceholder,
                    originName,
                    null,
                    originDescription,
                    onOriginClick,
                    contentComposer,
                    24576,
                    0
                )

                contentComposer.A(-1844223107)
                val originRefChanged = contentComposer.U(originRef)
                var destinationConstraintsSlot = contentComposer.B()
                // This lambda mirrors the origin one. It captures originRef, links through
                // originRef.a() and the parent's g().a(), and passes zero for every float, so the
                // two rows point at each other.
                if (originRefChanged || destinationConstraintsSlot === l_2.a.a()) {
                    destinationConstraintsSlot = { constrainScope: W0.e_2 ->
                        val originAnchor = originRef.a()
                        val parentAnchor = constrainScope.g().a()
                        W0.e_2.n(
                            constrainScope,
                            constrainScope.g().d(),
                            originAnchor,
                            constrainScope.g().b(),
                            parentAnchor,
                            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                            16368,
                            null
                        )
                    }
                    contentComposer.t(destinationConstraintsSlot)
                }
                val destinationConstraints = destinationConstraintsSlot as (W0.e_2) -> Unit
                contentComposer.T()
                val destinationModifier = layoutScope.d(companion, destinationRef, destinationConstraints)
                val destinationLabel = E0.i_2.a(ResourceIds2.destinationLabel, contentComposer, 0)
                val destinationPlaceholder = E0.i_2.a(ResourceIds2.destinationPlaceholder, contentComposer, 0)
                // A null destination likewise gives an empty name string.
                val destinationName = destination?.name ?: ""
                val destinationDescription = ResourceIds2.destinationDescription
                contentComposer.A(-1844204134)
                // Same rebuild rule as the origin click, keyed on onDestinationClicked.
                val destinationClickChanged = contentComposer.U(onDestinationClicked)
                var destinationClickSlot = contentComposer.B()
                if (destinationClickChanged || destinationClickSlot === l_2.a.a()) {
                    destinationClickSlot = { onDestinationClicked() }
                    contentComposer.t(destinationClickSlot)
                }
                val onDestinationClick = destinationClickSlot as () -> Unit
                contentComposer.T()
                TrainInput(
                    destinationModifier,
                    destinationLabel,
                    destinationPlaceholder,
                    destinationName,
                    null,
                    destinationDescription,
                    onDestinationClick,
                    contentComposer,
                    24576,
                    0
                )

                // Swap button with a circular border and background
                val swapBackground = c_2.a(
                    x.e_2.f(
                        companion,
                        T0.h_2.D(2),
                        contentComposer.p(LocalBusColors).borderColor,
                        g_2.f()
                    ),
                    contentComposer.p(LocalBusColors).backgroundColor,
                    g_2.f()
                )
                // The border from x.e_2.f, with width T0.h_2.D(2) and LocalBusColors.borderColor,
                // is built first, and c_2.a adds backgroundColor onto it; both use g_2.f(). The
                // swap constraints are then attached to this combined modifier.
                contentComposer.A(-1844188034)
                var swapConstraintsSlot = contentComposer.B()
                val slotCompanion = l_2.a
                // This lambda captures no outside value, so it is built once and never rebuilt. It
                // ties constrainScope.i() to the parent's g().e(), d() to g().a() and e() to
                // g().b().
                if (swapConstraintsSlot === slotCompanion.a()) {
                    swapConstraintsSlot = { constrainScope: W0.e_2 ->
                        W0.v_2.a_2.a(constrainScope.i(), constrainScope.g().e(), 0f, 0f, 6, null)
                        W0.v_2.a_2.a(constrainScope.d(), constrainScope.g().a(), 0f, 0f, 6, null)
                        W0.A_2.a_2.a(constrainScope.e(), constrainScope.g().b(), 0f, 0f, 6, null)
                    }
                    contentComposer.t(swapConstraintsSlot)
                }
                val swapConstraints = swapConstraintsSlot as (W0.e_2) -> Unit
                contentComposer.T()
                val swapConstrained = layoutScope.d(swapBackground, swapRef, swapConstraints)
                contentComposer.A(-1844182227)
                // The semantics lambda calls context.getString with ResourceIds2.swapDescription
                // every time it runs, so it must be rebuilt when D reports a different context.
                val contextChanged = contentComposer.D(context)
                var swapSemanticsSlot = contentComposer.B()
                if (contextChanged || swapSemanticsSlot === slotCompanion.a()) {
                    swapSemanticsSlot = { semantics: F0.x_2 ->
                        F0.v_2.N(semantics, context.getString(ResourceIds2.swapDescription))
                    }
                    contentComposer.t(swapSemanticsSlot)
                }
                val swapSemantics = swapSemanticsSlot as (F0.x_2) -> Unit
                contentComposer.T()
                val swapModifier = F0.o_2.d(swapConstrained, false, swapSemantics, 1, null)
                contentComposer.A(-1844177161)
                // Same rebuild rule as the other clicks, keyed on onSwapButtonClick.
                val swapClickChanged = contentComposer.U(onSwapButtonClick)
                var swapClickSlot = contentComposer.B()
                if (swapClickChanged || swapClickSlot === slotCompanion.a()) {
                    swapClickSlot = { onSwapButtonClick() }
                    contentComposer.t(swapClickSlot)
                }
                val onSwapClick = swapClickSlot as () -> Unit
                contentComposer.T()
                // The button's inner content is the shared
                // TrainStationInputsSingletons.swapButtonContent, so nothing inside it is built
                // here.
                c0_2.a(
                    onSwapClick,
                    swapModifier,
                    false,
                    null,
                    null,
                    TrainStationInputsSingletons.swapButtonContent,
                    contentComposer,
                    196608,
                    28
                )
                // This T() closes the group opened by A(-1337193997); the check against the
                // earlier b() value comes after it.
                contentComposer.T()
                // onHelpersChanged runs only when layoutScope.b() after placing all three children
                // differs from the value read before c().
                if (layoutScope.b() != previousHelpersHash) {
                    onHelpersChanged()
                }
            }
        }

        // The outer node receives currentModifier with semantics from z_2.a tied to the same
        // measurer, the content lambda wrapped by b0.c_2.b under key -819894182, and the
        // measurePolicy returned by W0.j_2.f.
        z0.x_2.a(
            F0.o_2.d(currentModifier, false, { semantics: F0.x_2 -> z_2.a(semantics, measurer) }, 1, null),
            b0.c_2.b(restartComposer, -819894182, true, content) as (l_2, Int) -> Unit,
            measurePolicy,
            restartComposer,
            48,
            0
        )
        // This T() closes the group opened by A(-270267587) before the three slots.
        restartComposer.T()
        if (o_2.K()) {
            o_2.V()
        }
    }
    val scopeUpdate = restartComposer.m()
    // The restart lambda captures finalModifier, a val copy of currentModifier. It passes changed
    // with bit 0 added through F0_2.a and passes defaults unchanged.
    if (scopeUpdate != null) {
        val finalModifier = currentModifier
        scopeUpdate.a { nextComposer: l_2, _: Int ->
            TrainStationInputs(
                finalModifier,
                origin,
                destination,
                onOriginClicked,
                onDestinationClicked,
                onSwapButtonClick,
                nextComposer,
                F0_2.a(changed or 1),
                defaults
            )
        }
    }
}
