/*
 * Composable body that places two showTrainTime rows in a Column with an 8 dp Spacer between them.
 * The first row is called with true and the second with false, and both get the current time. The
 * Column is written out step by step: open groups, create or reuse a layout node, apply its
 * settings, emit the children, then close everything in reverse order.
 */
package app.railway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda7 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-552877393, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-7.<anonymous> (HighSpeedRailActivity.kt:1017)")
            }
            // Column holding two train times separated by a spacer
            composer.startReplaceableGroup(-483455358)
            val modifier = Modifier
            val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            composer.startReplaceableGroup(-1323940314)
            val compositeKeyHash = currentCompositeKeyHash(composer, 0)
            val localMap = composer.currentCompositionLocalMap
            val nodeFactory = ComposeUiNode.Companion
            val constructor = nodeFactory.Constructor
            val skippableUpdate = modifierMaterializerOf(modifier)
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // inserting is true only the first time this spot composes, when a new node is
            // created. On later passes the existing node is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // Measure policy and composition locals are passed on every pass, but Updater.set
            // writes only when the value differs from the one remembered for the node.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, nodeFactory.SetMeasurePolicy)
            updater.set(localMap, nodeFactory.SetResolvedCompositionLocals)
            val setCompositeKeyHash = nodeFactory.SetCompositeKeyHash
            // The key hash is applied only when the node is new or the hash differs from the
            // remembered one, so unchanged passes skip the write.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            skippableUpdate(SkippableUpdater(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            // 48 is the changed mask given to each showTrainTime call. The only difference between
            // the two calls is the true or false flag.
            showTrainTime(System.currentTimeMillis(),
                true,
                composer,
                48
            );
            Spacer(
                Modifier.height(8.dp),
                composer,
                6
            )
            showTrainTime(
                System.currentTimeMillis(),
                false,
                composer,48
            )
            // Closes the inner group, then the node, then the two outer groups, in the reverse of
            // the opening order. Each start needs a matching end, or the composer's group tracking
            // breaks.
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
