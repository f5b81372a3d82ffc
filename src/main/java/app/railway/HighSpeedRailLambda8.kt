/*
 * Composable body that places a showTrainInfoTitle row inside a hand-built Column. It passes
 * ColumnScopeInstance as the scope, along with two literal label strings and the header_text
 * color. The group and node steps match HighSpeedRailLambda7: open two groups, start a reusable
 * node, configure it, open an inner group for the children, then close all four in reverse.
 */
package app.railway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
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
import androidx.compose.ui.res.colorResource
import app.resources2.ColorResources

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda8 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    561608948,
                    changed,
                    -1,
                    "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-8.<anonymous> (HighSpeedRailActivity.kt:1173)"
                )
            }
            // Column holding the train info title row
            composer.startReplaceableGroup(-483455358)
            val modifier = Modifier
            // Children are laid out from the top and aligned to the start edge. No styling is
            // added, because modifier is the bare Modifier.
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
            // A node is created only while inserting, that is, the first time this spot composes.
            // On recomposition, useNode steps onto the existing node.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, nodeFactory.SetMeasurePolicy)
            updater.set(localMap, nodeFactory.SetResolvedCompositionLocals)
            val setCompositeKeyHash = nodeFactory.SetCompositeKeyHash
            // Comparing against the remembered hash means the key hash is written only on insert,
            // or when it differs from the value stored on the last pass.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            // Applies the materialized modifier to the node before any child is emitted.
            skippableUpdate(SkippableUpdater(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            // 438 is the changed mask passed after the composer. The color is resolved through the
            // composer on each pass that is not skipped.
            showTrainInfoTitle(
                ColumnScopeInstance,
                "全名",
                "備註",
                colorResource(ColorResources.header_text, composer, 0),
                composer,
                438
            );
            // The four closing calls mirror the opening ones in reverse. Removing or reordering
            // any one of them leaves the composer's groups unbalanced.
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
