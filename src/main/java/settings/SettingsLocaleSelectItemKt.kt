/*
 * Renders a settings row for choosing the app locale and, from a remembered SettingsEvent state,
 * at most one of two dialogs: null shows none, Cancel shows the locale choice dialog, and
 * RetryForAppLocale shows a retry dialog for a failed download. Tapping the row sets the state to
 * Cancel, and the dialogs write back to it through an onDownloadEvent callback. Picking a new
 * locale calls requestDownloadDatabase, and both dialogs then watch databaseDownloadState. In
 * both, a successful DownloadComplete applies its targetLocale through onAppLocaleSelected and
 * closes the dialog; in the locale dialog, a failed one moves to the retry dialog. Each composable
 * records per-parameter change bits so it can be skipped, and each can be re-invoked through its
 * recompose helper.
 */
package settings

import app.resources2.ResourceIds2
import app.settings.SettingsHelper.AppLocale
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.platform.LocalContext
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaTextBody
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithTitle
import com.quatador.mobile.client.android.transit.bus.ui.view.ChoiceDialogWithSelection
import kotlin.enums.EnumEntries
import settings.download.DownloadDatabaseViewModel
import settings.SettingsEvent.Cancel
import settings.SettingsEvent.RetryForAppLocale

/**
 * Shows a non-dismissable dialog offering to retry the database download for appLocale, and
 * applies that locale once the download state reports success. Retry requests the download again.
 * The other button cancels it and clears the outer event, so the dialog disappears.
 */
private fun showDownloadRetryDialog(
    appLocale: AppLocale,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    composer: Composer,
    changedFlags: Int
) {
    var changed = changedFlags
    val composer = composer.startRestartGroup(2084591285)
    // Each parameter owns three bits of changed. When the caller left a slot at zero, the composer
    // is asked, and the slot gets 4 if the value changed or 2 if not. Example: appLocale uses mask
    // 6, so an unchanged value ORs in 2.
    if ((changed and 6) == 0) {
        changed = changed or (if (composer.changed(appLocale)) 4 else 2)
    }
    if ((changed and 48) == 0) {
        changed = changed or (if (composer.changed(databaseDownloadState)) 32 else 16)
    }
    if ((changed and 384) == 0) {
        changed = changed or (if (composer.changedInstance(onAppLocaleSelected)) 256 else 128)
    }
    if ((changed and 3072) == 0) {
        changed = changed or (if (composer.changedInstance(requestDownloadDatabase)) 2048 else 1024)
    }
    if ((changed and 24576) == 0) {
        changed = changed or (if (composer.changedInstance(requestCancelDownloadDatabase)) 16384 else 8192)
    }
    if ((196608 and changed) == 0) {
        changed = changed or (if (composer.changedInstance(onDownloadEvent)) 131072 else 65536)
    }
    // 74898 is the sum of the unchanged marks 2+16+128+1024+8192+65536 for all six parameters, and
    // 74899 adds bit 0. The body is skipped only when every parameter is unchanged, bit 0 is clear
    // and the composer allows skipping.
    if ((changed and 74899) == 74898 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                2084591285,
                changed,
                -1,
                "com.quatador.mobile.client.android.abu.bus.settings.DownloadRetryDialog (SettingsLocaleSelectItem.kt:130)"
            )
        }
        val downloadState = databaseDownloadState.value
        // The download state is read during composition, so these callbacks run on each
        // recomposition that sees it. A successful DownloadComplete applies its targetLocale and
        // clears the outer event, which removes this dialog. A failed result leaves the dialog up
        // for another retry.
        when (downloadState) {
            is DownloadDatabaseViewModel.DownloadState.DownloadComplete -> {
                if ((downloadState as DownloadDatabaseViewModel.DownloadState.DownloadComplete).isSuccess) {
                    onAppLocaleSelected((downloadState as DownloadDatabaseViewModel.DownloadState.DownloadComplete).targetLocale)
                    onDownloadEvent(null)
                }
            }

            is DownloadDatabaseViewModel.DownloadState.Downloading, is DownloadDatabaseViewModel.DownloadState.Idle -> {
            }

            else -> throw NoWhenBranchMatchedException()
        }
        // Downloading is compared by equality, so isDownloading is true only while that state is
        // current. It feeds the buttonEnabler call in the dialog body.
        val isDownloading =
            databaseDownloadState.value == DownloadDatabaseViewModel.DownloadState.Downloading
        val title = E0.i_2.a(ResourceIds2.downloadRetryTitle, composer, 0)
        val positiveLabel = E0.i_2.a(ResourceIds2.downloadRetryLabel, composer, 0)
        val negativeLabel = E0.i_2.a(ResourceIds2.downloadCancelLabel, composer, 0)
        val canDismiss = false
        composer.startReplaceableGroup(-288090530)
        // The click handler is cached in the composition. It is rebuilt only when nothing is
        // cached yet, or when one of four parameters it captures was marked changed: appLocale
        // (mask 14 equals 4), requestDownloadDatabase, requestCancelDownloadDatabase or
        // onDownloadEvent. onAppLocaleSelected is not captured, so it is left out.
        val invalid = (((changed and 14) == 4) or (((changed and 7168) == 2048) or (((changed and 57344) == 16384) or ((changed and 458752) == 131072))))
        var it = composer.rememberedValue()
        if (invalid || it === Composer.Empty) {
            it = { it: Boolean? ->
                onRetryDialogResult(
                    requestDownloadDatabase,
                    appLocale,
                    requestCancelDownloadDatabase,
                    onDownloadEvent,
                    it
                )
            }
            composer.updateRememberedValue(it as Any?)
        }
        val onClick = it as (Boolean?) -> Unit
        composer.endReplaceableGroup()
        LorsaLiaWithTitle(
            title,
            positiveLabel,
            negativeLabel,
            canDismiss,
            false,
            false,
            onClick,
            b0.c_2.b(
                composer, 1180765606, true,
                { dialog: B.h_2, onDismissRequest: (Boolean) -> Unit, titleElevationEnabler: (Boolean) -> Unit, buttonEnabler: (Boolean, Boolean) -> Unit, updateState: (Boolean) -> Unit, composer: Composer, changed: Int ->
                    var changed = changed
                    // Only the buttonEnabler and updateState slots are checked, since the body
                    // calls just those two lambdas. 74752 includes their unchanged marks 1024 and
                    // 8192, and 74753 adds bit 0.
                    if ((changed and 3072) == 0) {
                        changed = changed or if (composer.changedInstance(buttonEnabler)) 2048 else 1024
                    }
                    if ((changed and 24576) == 0) {
                        changed = changed or if (composer.changedInstance(updateState)) 16384 else 8192
                    }
                    if ((changed and 74753) == 74752 && composer.skipping) {
                        composer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(
                                1180765606,
                                changed,
                                -1,
                                "com.quatador.mobile.client.android.abu.bus.settings.DownloadRetryDialog.<anonymous> (SettingsLocaleSelectItem.kt:159)"
                            )
                        }
                        val content = E0.i_2.a(ResourceIds2.downloadRetryMessage, composer, 0)
                        LorsaLiaTextBody(content, null, composer, 48)
                        // Both calls run on every pass through the body. buttonEnabler gets false
                        // then true while downloading, and true then false otherwise.
                        updateState(true)
                        buttonEnabler(!isDownloading, isDownloading)
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }
            ),
            composer,
            12610560,
            32
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    // When a restart scope is returned, it is told how to re-run this function with the same
    // arguments and the caller's original flags.
    val endRestartGroup = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.updateScope { composer, i ->
            recomposeDownloadRetryDialog(
                appLocale,
                databaseDownloadState,
                onAppLocaleSelected,
                requestDownloadDatabase,
                requestCancelDownloadDatabase,
                onDownloadEvent,
                changedFlags,
                composer,
                i
            )
        }
    }
}

/**
 * Handles the retry dialog's button result. Only true retries the download for the same locale,
 * which keeps the dialog open to observe the new download state. False or null cancels the
 * download and clears the outer event, closing the dialog.
 */
private fun onRetryDialogResult(
    requestDownloadDatabase: (AppLocale) -> Unit,
    appLocale: AppLocale,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    retry: Boolean?
) {
    if (retry == true) {
        requestDownloadDatabase(appLocale)
    } else {
        requestCancelDownloadDatabase()
        onDownloadEvent(null)
    }
}

/**
 * Restart entry for the retry dialog. It sets bit 0 of the flags before updateChangedFlags, and
 * because the skip test in showDownloadRetryDialog needs bit 0 clear, the restarted body runs
 * instead of being skipped.
 */
private fun recomposeDownloadRetryDialog(
    appLocale: AppLocale,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    changed: Int,
    composer: Composer,
    i: Int
) {
    showDownloadRetryDialog(
        appLocale,
        databaseDownloadState,
        onAppLocaleSelected,
        requestDownloadDatabase,
        requestCancelDownloadDatabase,
        onDownloadEvent,
        composer,
        updateChangedFlags(changed or 1)
    )
}

/**
 * Shows the locale choice dialog with the current locale preselected, and reacts to
 * databaseDownloadState while it is open. Confirming a different locale starts its download. The
 * dialog stays until the download completes, then either applies the locale or hands over to the
 * retry dialog.
 */
private fun showLocaleSelectDialog(
    appLocaleState: State<AppLocale?>,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    composer: Composer,
    changedFlags: Int
) {
    var changed = changedFlags
    val composer = composer.startRestartGroup(861948925)
    // Uses the same six-slot change tracking as the retry dialog, with appLocaleState in the first
    // slot.
    if ((changed and 6) == 0) {
        changed = changed or (if (composer.changed(appLocaleState)) 4 else 2)
    }
    if ((changed and 48) == 0) {
        changed = changed or (if (composer.changed(databaseDownloadState)) 32 else 16)
    }
    if ((changed and 384) == 0) {
        changed = changed or (if (composer.changedInstance(onAppLocaleSelected)) 256 else 128)
    }
    if ((changed and 3072) == 0) {
        changed = changed or (if (composer.changedInstance(requestDownloadDatabase)) 2048 else 1024)
    }
    if ((changed and 24576) == 0) {
        changed = changed or (if (composer.changedInstance(requestCancelDownloadDatabase)) 16384 else 8192)
    }
    if ((196608 and changed) == 0) {
        changed = changed or (if (composer.changedInstance(onDownloadEvent)) 131072 else 65536)
    }
    if ((changed and 74899) == 74898 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                861948925,
                changed,
                -1,
                "com.quatador.mobile.client.android.abu.bus.settings.LocaleSelectDialog (SettingsLocaleSelectItem.kt:81)"
            )
        }
        val context = composer.consume(LocalContext)
        val appLocaleOptions = AppLocale.entries
        val downloadDatabaseState = databaseDownloadState.value
        // On success, the outer event is cleared before targetLocale is applied, which closes this
        // dialog. On failure, the outer event becomes RetryForAppLocale for the same locale, so
        // the outer item shows the retry dialog instead.
        when (downloadDatabaseState) {
            is DownloadDatabaseViewModel.DownloadState.DownloadComplete -> {
                if ((downloadDatabaseState as DownloadDatabaseViewModel.DownloadState.DownloadComplete).isSuccess) {
                    onDownloadEvent(null)
                    onAppLocaleSelected((downloadDatabaseState as DownloadDatabaseViewModel.DownloadState.DownloadComplete).targetLocale)
                } else {
                    onDownloadEvent(RetryForAppLocale((downloadDatabaseState as DownloadDatabaseViewModel.DownloadState.DownloadComplete).targetLocale))
                }
            }

            is DownloadDatabaseViewModel.DownloadState.Downloading -> {}
            is DownloadDatabaseViewModel.DownloadState.Idle -> {}
            else -> throw NoWhenBranchMatchedException()
        }
        val title = E0.i_2.a(ResourceIds2.localeTitle, composer, 0)
        // Labels come from each entry's labelProvider with the Android context, in enum order.
        // List positions therefore match the AppLocale.entries positions that
        // onLocaleIndexSelected uses.
        val lang = appLocaleOptions.map { it ->
            it.labelProvider(
                context
            )
        }
        val appLocaleChoiceItems = Yf.a_2.g(lang)
        // indexOf gives -1 when the current locale is null or not among the entries.
        val defaultSelectedIndex = appLocaleOptions.indexOf(appLocaleState.value)
        val positiveLabel = E0.i_2.a(ResourceIds2.localeConfirmLabel, composer, 0)
        val negativeLabel = E0.i_2.a(ResourceIds2.localeCancelLabel, composer, 0)
        val canDismiss = false
        composer.startReplaceableGroup(335054920)
        // Besides the flagged parameters, the handler is also rebuilt when the composer reports
        // appLocaleOptions as a new instance. canDismiss is the constant false, so it never adds
        // to the result.
        val invalid = (
            (((changed and 14) == 4) or composer.changedInstance(appLocaleOptions) or
                (((changed and 7168) == 2048) or
                    (((changed and 57344) == 16384) or
                        (((changed and 458752) == 131072) or canDismiss)))))
        var it = composer.rememberedValue()
        if (invalid || it === Composer.Empty) {
            it = { it: Int? ->
                onLocaleIndexSelected(
                    appLocaleOptions,
                    appLocaleState,
                    requestDownloadDatabase,
                    requestCancelDownloadDatabase,
                    onDownloadEvent,
                    it
                )
            }
            composer.updateRememberedValue(it as Any?)
        }
        val onConfirmSelect = it as (Int?) -> Unit
        composer.endReplaceableGroup()
        ChoiceDialogWithSelection(
            title,
            positiveLabel,
            negativeLabel,
            false,
            appLocaleChoiceItems,
            defaultSelectedIndex,
            false,
            onConfirmSelect,
            composer,
            1575936,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    val endRestartGroup = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.updateScope { composer, i ->
            recomposeLocaleSelectDialog(
                appLocaleState,
                databaseDownloadState,
                onAppLocaleSelected,
                requestDownloadDatabase,
                requestCancelDownloadDatabase,
                onDownloadEvent,
                changedFlags,
                composer,
                i
            )
        }
    }
}

/**
 * Maps the chosen position back to an AppLocale. Null, -1 or the locale already current cancels
 * any download and clears the outer event; any other index requests a download. Example: with
 * entries [A, B] and A current, index 1 requests B, and index 0 closes the dialog.
 */
private fun onLocaleIndexSelected(
    appLocaleOptions: EnumEntries<AppLocale>,
    appLocaleState: State<AppLocale?>,
    requestDownloadDatabase: (AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    index: Int?
) {
    // The null and -1 tests come first, so get is never called with those values.
    if (index == null || index == -1 || appLocaleOptions.get(index)
        === appLocaleState.value
    ) {
        requestCancelDownloadDatabase()
        onDownloadEvent(null)
    } else {
        requestDownloadDatabase(appLocaleOptions.get(index))
    }
}

/**
 * Restart entry for the locale dialog. It sets bit 0 so the restarted body is not skipped, as in
 * the retry dialog's helper.
 */
private fun recomposeLocaleSelectDialog(
    appLocaleState: State<AppLocale?>,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onDownloadEvent: (SettingsEvent?) -> Unit,
    changed: Int,
    composer: Composer,
    i: Int
) {
    showLocaleSelectDialog(
        appLocaleState,
        databaseDownloadState,
        onAppLocaleSelected,
        requestDownloadDatabase,
        requestCancelDownloadDatabase,
        onDownloadEvent,
        composer,
        updateChangedFlags(changed or 1)
    )
}

/**
 * Public entry point. It draws the locale settings row and, depending on a remembered
 * SettingsEvent, one of the two dialogs. The event state lives in the composition, so it survives
 * recomposition but starts as null in a fresh composition.
 */
fun showSettingsLocaleSelectItem(
    appLocaleState: State<AppLocale?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    requestCancelDownloadDatabase: () -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    composer: Composer,
    changedFlags: Int
) {
    var changed = changedFlags
    val composer = composer.startRestartGroup(702240638)
    if ((changed and 6) == 0) {
        changed = changed or if (composer.changed(appLocaleState)) 4 else 2
    }
    if ((changed and 48) == 0) {
        changed = changed or if (composer.changedInstance(onAppLocaleSelected)) 32 else 16
    }
    if ((changed and 384) == 0) {
        changed = changed or if (composer.changed(databaseDownloadState)) 256 else 128
    }
    if ((changed and 3072) == 0) {
        changed = changed or if (composer.changedInstance(requestCancelDownloadDatabase)) 2048 else 1024
    }
    if ((changed and 24576) == 0) {
        changed = changed or if (composer.changedInstance(requestDownloadDatabase)) 16384 else 8192
    }
    // 9362 is 2+16+128+1024+8192, the unchanged marks for all five parameters, and 9363 adds bit
    // 0.
    if ((changed and 9363) == 9362 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                702240638,
                changed,
                -1,
                "com.quatador.mobile.client.android.abu.bus.settings.SettingsLocaleSelectItem (SettingsLocaleSelectItem.kt:31)"
            )
        }
        // The event state is remembered once, and its initial null means no dialog is shown.
        composer.startReplaceableGroup(559419322)
        var it = composer.rememberedValue()
        if (it === Composer.Empty) {
            it = mutableStateOf<SettingsEvent?>(null)
            composer.updateRememberedValue(it as Any?)
        }
        val downloadState = it as MutableState<SettingsEvent?>
        composer.endReplaceableGroup()
        val title = E0.i_2.a(ResourceIds2.localeTitle, composer, 0)
        val description = E0.i_2.a(ResourceIds2.localeDescription, composer, 0)
        // The row click sets the event to Cancel, which the when below treats as the signal to
        // show the locale dialog. It is cached without keys because it captures only the
        // remembered state.
        composer.startReplaceableGroup(559427480)
        var it2 = composer.rememberedValue()
        if (it2 === Composer.Empty) {
            it2 =
                { resetDownloadState(downloadState) }
            composer.updateRememberedValue(it2 as Any?)
        }
        val onClick2 = it2 as () -> Unit
        composer.endReplaceableGroup()
        settingsTextItem(title, description, onClick2, composer, 384, 0)
        // Reading the state here subscribes this scope, so any dialog writing a new event
        // recomposes the row and switches the branch.
        val downloadLocaleState = getDownloadState(downloadState)
        when (downloadLocaleState) {
            is Cancel -> {
                // Each branch opens its own group key, so the two dialogs never share cached slots
                // when the event switches between them.
                composer.startReplaceableGroup(162538690)
                composer.startReplaceableGroup(559444113)
                var it3 = composer.rememberedValue()
                if (it3 === Composer.Empty) {
                    it3 = { it: SettingsEvent? -> updateDownloadState(downloadState, it) }
                    composer.updateRememberedValue(it3 as Any?)
                }
                val onDownloadEvent2 = it3 as (SettingsEvent?) -> Unit
                composer.endReplaceableGroup()

                val dialogComposer = composer
                // Remaps the caller's bits into the locale dialog's slot order. appLocaleState
                // stays in the first slot. onAppLocaleSelected shifts left 3 from 112 to 896, and
                // databaseDownloadState shifts right 3 from 896 to 112.
                // requestCancelDownloadDatabase and requestDownloadDatabase swap the same way
                // between 7168 and 57344. 0x30000 fills the onDownloadEvent slot so the callee
                // does not query it, and its bit 16 is the unchanged mark 65536 that the skip test
                // expects.
                val dialogChanged = 0x00030000 or
                    ((changed and 14) or
                        ((changed shr 3 and 112) or
                            ((changed shl 3 and 896) or
                                ((changed shr 3 and 7168) or (changed shl 3 and 57344)))))
                val appLocaleState2 = appLocaleState
                showLocaleSelectDialog(
                    appLocaleState2,
                    databaseDownloadState,
                    onAppLocaleSelected,
                    requestDownloadDatabase,
                    requestCancelDownloadDatabase,
                    onDownloadEvent2,
                    dialogComposer,
                    dialogChanged
                )
                composer.endReplaceableGroup()
            }
            is RetryForAppLocale -> {
                composer.startReplaceableGroup(163027095)
                val appLocale = downloadLocaleState.targetLocale
                composer.startReplaceableGroup(559460209)
                var it4 = composer.rememberedValue()
                if (it4 === Composer.Empty) {
                    it4 = { it: SettingsEvent? -> updateLocaleDownloadState(downloadState, it) }
                    composer.updateRememberedValue(it4 as Any?)
                }
                val onDownloadEvent3 = it4 as (SettingsEvent?) -> Unit
                composer.endReplaceableGroup()

                val dialogComposer = composer
                // Uses the same remapping as above but leaves the first slot at zero, so the retry
                // dialog asks the composer itself whether appLocale changed.
                val dialogChanged = 0x30000 or
                    ((changed shr 3 and 112) or
                        ((changed shl 3 and 896) or
                            ((changed shr 3 and 7168) or (changed shl 3 and 57344))))
                showDownloadRetryDialog(
                    appLocale,
                    databaseDownloadState,
                    onAppLocaleSelected,
                    requestDownloadDatabase,
                    requestCancelDownloadDatabase,
                    onDownloadEvent3,
                    dialogComposer,
                    dialogChanged
                )
                composer.endReplaceableGroup()
            }
            // With no event, an empty group keeps the group structure stable and nothing is shown.
            null -> {
                composer.startReplaceableGroup(163488096)
                composer.endReplaceableGroup()
            }
            else -> {
                composer.startReplaceableGroup(559430718)
                composer.endReplaceableGroup()
                throw NoWhenBranchMatchedException()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    val endRestartGroup = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.updateScope { composer, i ->
            recomposeSettingsLocaleSelectItem(
                appLocaleState,
                onAppLocaleSelected,
                databaseDownloadState,
                requestCancelDownloadDatabase,
                requestDownloadDatabase,
                changedFlags,
                composer,
                i
            )
        }
    }
}

/**
 * Thin accessors over the event state. The two update functions store whatever event a dialog
 * reports, including null, which hides every dialog.
 */
private fun getDownloadState(downloadState: MutableState<SettingsEvent?>): SettingsEvent? {
    return downloadState.value
}

private fun setDownloadState(
    downloadState: MutableState<SettingsEvent?>,
    event: SettingsEvent?
) {
    downloadState.value = event
}

/**
 * Writing Cancel is what opens the locale dialog on the next recomposition.
 */
private fun resetDownloadState(downloadState: MutableState<SettingsEvent?>) {
    setDownloadState(downloadState, Cancel)
}

private fun updateDownloadState(
    downloadState: MutableState<SettingsEvent?>,
    it: SettingsEvent?
) {
    setDownloadState(downloadState, it)
}

private fun updateLocaleDownloadState(
    downloadState: MutableState<SettingsEvent?>,
    it: SettingsEvent?
) {
    setDownloadState(downloadState, it)
}

/**
 * Restart entry for the settings row. It passes the caller's original flags with bit 0 set, so the
 * restarted body runs.
 */
private fun recomposeSettingsLocaleSelectItem(
    appLocaleState: State<AppLocale?>,
    onAppLocaleSelected: (AppLocale) -> Unit,
    databaseDownloadState: State<DownloadDatabaseViewModel.DownloadState?>,
    requestCancelDownloadDatabase: () -> Unit,
    requestDownloadDatabase: (AppLocale) -> Unit,
    changed: Int,
    composer: Composer,
    i: Int
) {
    showSettingsLocaleSelectItem(
        appLocaleState,
        onAppLocaleSelected,
        databaseDownloadState,
        requestCancelDownloadDatabase,
        requestDownloadDatabase,
        composer,
        updateChangedFlags(changed or 1)
    )
}
