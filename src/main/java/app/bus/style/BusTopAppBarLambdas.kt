/*
 * Holds prebuilt composable lambdas that render sample top app bars and the slot contents passed
 * into them, each stored as a property of one object. Every lambda opens with a guard that runs
 * its body only when the changed bits or the composer require it, and otherwise skips to the end
 * of its group. Around the body, a trace section is opened and closed only while tracing is in
 * progress. Some lambdas feed others: the icon rows go into TitledTopAppBar's action slot, and the
 * search bar goes into BusTopAppBar; five others only trace and draw nothing.
 */
package app.bus.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.getCurrentCompositeKeyHash
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.bus.ui.BusSearchBarWithText
import app.resources2.ResourceIds

/**
 * Each property is built once when the object initializes, so every reader of a property gets the
 * same lambda instance.
 */
internal object BusTopAppBarLambdas {
    /**
     * Stacks three TitledTopAppBar samples, one per navigation icon style, inside a column whose
     * layout node it creates or reuses itself. Guard example: with changed = 2 and a skipping
     * composer, (2 and 3) = 2, so the body is skipped; with changed = 0 the body runs.
     */
    val navigationIconsContent =
        composableLambdaInstance(-409790937, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                // The same isTraceInProgress check wraps traceEventEnd below, so a start is only
                // ever paired with an end in the same pass.
                if (isTraceInProgress()) {
                    // The key passed here matches the one given to composableLambdaInstance, so
                    // the trace section lines up with this lambda.
                    traceEventStart(
                        -409790937,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-13.<anonymous> (BusTopAppBar.kt:266)",
                    )
                }
                // Column with top arrangement and start alignment, its layout node set up by hand
                composer.startReplaceableGroup(-483455358)
                // The companion Modifier is the empty modifier, so the node gets no extra
                // behaviour from the materializer below.
                val modifier = Modifier
                // The measure policy places children one under another from the top, aligned to
                // the start edge.
                val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                composer.startReplaceableGroup(-1323940314)
                // The hash identifies this position in the composition and is compared against the
                // remembered value further down.
                val compositeKeyHash = getCurrentCompositeKeyHash(composer, 0)
                // Capturing the current locals lets the node resolve the same composition locals
                // as its surroundings.
                val localMap = composer.currentCompositionLocalMap
                val factory = ComposeUiNode.Constructor
                // The materializer turns the modifier into node state once the node exists, so it
                // is invoked only after the node is created or reused.
                val materializer = modifierMaterializerOf(modifier)
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                // This reusable node group must be closed by endNode before the two outer
                // replaceable groups close.
                composer.startReusableNode()
                // On the first composition a fresh node is built from the factory; on
                // recomposition the node already in the slot table is reused.
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                // The updater writes the measure policy and the resolved locals onto the node that
                // was just created or reused.
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The hash is pushed only when inserting or when it differs from the remembered
                // one. For example, it is applied on the first pass; later passes with the same
                // hash skip it; a moved position with a new hash stores and applies it again.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                // Applies the column's modifier to the node through a skippable updater.
                materializer(SkippableUpdater(composer), composer, 0)
                // The children's group is opened inside the node, so the three bars become the
                // column's children.
                composer.startReplaceableGroup(2058660585)
                // First sample: a bar using the transparent navigation icon style.
                TitledTopAppBar(
                    title = "no navigation icon",
                    navigationIconStyle = BarStyle.Transparent,
                    null,
                    null,
                    composer,
                    54,
                    12,
                )
                // Second sample: the default navigation icon style.
                TitledTopAppBar(
                    title = "back",
                    navigationIconStyle = BarStyle.Default,
                    null,
                    null,
                    composer,
                    54,
                    12,
                )
                // Third sample: a custom style built from a resource id, so the icon comes from
                // app resources.
                TitledTopAppBar(
                    title = "custom",
                    navigationIconStyle = BarStyle.Custom(ResourceIds.customNavigationIcon),
                    null,
                    null,
                    composer,
                    6,
                    12,
                )
                // Groups close in the reverse of their opening order: children, node, the group
                // holding the key hash, then the outer column group. Unbalanced calls would
                // corrupt the composer's group structure.
                composer.endReplaceableGroup()
                composer.endNode()
                composer.endReplaceableGroup()
                composer.endReplaceableGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping leaves the previous output of this group in place without re-running
                // the calls above.
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Renders BusTopAppBar with searchBarContent in its action slot. The property is read when the
     * lambda runs, not when it is built, so the later declaration does not leave it unset.
     */
    val titleTextContent =
        composableLambdaInstance(1828626286, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1828626286,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-12.<anonymous> (BusTopAppBar.kt:247)",
                    )
                }
                BusTopAppBar(
                    null,
                    null,
                    actionIconsContent = searchBarContent,
                    null,
                    composer,
                    384,
                    11,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Takes a Modifier parameter but builds its own modifier for the search bar. Guard example:
     * changed = 16 gives 16 and 17 = 16, so a skipping composer skips; changed = 17 gives 17, so
     * the body runs.
     */
    val searchBarContent =
        composableLambdaInstance(-432276977, false) { it: Modifier, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -432276977,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-11.<anonymous> (BusTopAppBar.kt:249)",
                    )
                }
                // The bar gets 16 dp of start padding and 14 dp of end padding. The test tag lets
                // UI tests find it by that string. It shows fixed text, lays out left to right,
                // and has no change handler.
                BusSearchBarWithText(
                    modifier =
                        Modifier
                            .padding(
                                start = 16.dp,
                                end = 14.dp,
                            ).testTag("route_search_search_bar"),
                    text = "123",
                    placeholderText = "",
                    isRtl = false,
                    onTextChanged = null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    composer,
                    438,
                    1016,
                )
                // Closes the trace section opened above, under the same progress check.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Modifier, Composer, Int) -> Unit

    /**
     * Renders TitledTopAppBar with a long route title and the three-icon row from
     * actionIconsRowContent.
     */
    val stationTitleContent =
        composableLambdaInstance(1045513238, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1045513238,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-10.<anonymous> (BusTopAppBar.kt:220)",
                    )
                }
                // The icon row is read from its property at call time, so declaring it later in
                // the object is fine.
                TitledTopAppBar(
                    title = "306 中平街 - 基隆車站(經定西路) - 板橋火車站",
                    null,
                    actionIconsContent = actionIconsRowContent,
                    null,
                    composer,
                    390,
                    10,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Draws three action icons in the bar's row scope, one per action resource, each loaded
     * through painterResource.
     */
    val actionIconsRowContent =
        composableLambdaInstance(-332620712, false) { _: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -332620712,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-9.<anonymous> (BusTopAppBar.kt:223)",
                    )
                }
                // All three icons pass a null content description, so accessibility services get
                // no label for them.
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.firstActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.secondActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.thirdActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                // Ends the trace only if tracing is still in progress, mirroring the start check.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * Draws the same three action icons as actionIconsRowContent and serves as the action slot for
     * textLabelContent.
     */
    val actionIconsContent =
        composableLambdaInstance(1518837076, false) { _: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1518837076,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-7.<anonymous> (BusTopAppBar.kt:197)",
                    )
                }
                // Icons are drawn in row order: first, second, then third action resource.
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.firstActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.secondActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                Icon(
                    painter =
                        painterResource(
                            ResourceIds.thirdActionIcon,
                            composer,
                            0,
                        ),
                    contentDescription = null,
                    null,
                    Color(0UL),
                    composer,
                    48,
                    12,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * Renders TitledTopAppBar with a short title and the icons from actionIconsContent as its
     * actions.
     */
    val textLabelContent =
        composableLambdaInstance(1291316566, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1291316566,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-8.<anonymous> (BusTopAppBar.kt:194)",
                    )
                }
                TitledTopAppBar(
                    title = "306",
                    null,
                    actionIconsContent = actionIconsContent,
                    null,
                    composer,
                    390,
                    10,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * Receives PaddingValues and draws nothing; the body only opens and closes a trace section.
     */
    val emptyBoxContent =
        composableLambdaInstance(1035133721, false) { it: PaddingValues, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                // Even with no content, the trace is opened and closed so timing still records
                // this lambda.
                if (isTraceInProgress()) {
                    traceEventStart(
                        1035133721,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-6.<anonymous> (BusTopAppBar.kt:185)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (PaddingValues, Composer, Int) -> Unit

    /**
     * A no-argument slot that draws nothing beyond its trace section.
     */
    val emptyContent =
        composableLambdaInstance(-353936941, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -353936941,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-5.<anonymous> (BusTopAppBar.kt:180)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * A row-scope action slot with no content, giving a bar an empty actions area.
     */
    val emptyActionsContent =
        composableLambdaInstance(614518884, false) { _: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        614518884,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-4.<anonymous> (BusTopAppBar.kt:151)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * Despite its name, it draws the filled back-arrow icon tinted white, with no content
     * description.
     */
    val dividerContent =
        composableLambdaInstance(6752020, false) { composer: Composer, changed: Int ->
            if ((changed and 0b11) != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        6752020,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-3.<anonymous> (BusTopAppBar.kt:86)",
                    )
                }
                // Passing Color.White fixes the tint regardless of the surrounding content colour.
                Icon(Icons.Filled.ArrowBack, null, null, Color.White, composer, 3120, 4)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * A Modifier slot that draws nothing; only the guard and the trace calls run.
     */
    val emptyModifierContent =
        composableLambdaInstance(1371944542, false) { it: Modifier, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1371944542,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-2.<anonymous> (BusTopAppBar.kt:63)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Modifier, Composer, Int) -> Unit

    /**
     * A row-scope slot with no content; like the other empty lambdas, a skipping composer with
     * changed = 16 jumps straight to the group end.
     */
    val emptyActionBarContent =
        composableLambdaInstance(1117818465, false) { _: RowScope, composer: Composer, changed: Int ->
            if ((changed and 0b10001) != 16 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1117818465,
                        changed,
                        -1,
                        "com.example.mobile.client.android.abu.bus.ui.actionbar.ComposableSingletons\$BusTopAppBarKt.lambda-1.<anonymous> (BusTopAppBar.kt:62)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit
}
