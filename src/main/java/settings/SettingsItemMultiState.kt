/*
 * Draws the display settings row by forwarding five State holders with their change callbacks,
 * plus an advanced click and a download click, to displaySection. The states are passed as State
 * objects, and this class never reads their values itself. invoke merges the scope's change into
 * the flags, skips the group when the flags and composer allow, and otherwise composes the section
 * between paired trace calls.
 */
package settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import settings.download.DownloadDatabaseViewModel
import lazylist.ComposerHandle
import app.settings.SettingsHelper

internal class SettingsItemMultiState(
    private val boldTextEnabled: State<Boolean>,
    private val onBoldTextChange: (Boolean) -> Unit,
    private val appLocaleState: State<SettingsHelper.AppLocale>,
    private val onAppLocaleChange: (SettingsHelper.AppLocale) -> Unit,
    private val onAdvancedClick: () -> Unit,
    private val appFontSizeState: State<SettingsHelper.AppFontSize>,
    private val onAppFontSizeChange: (SettingsHelper.AppFontSize) -> Unit,
    private val darkModeEnabled: State<Boolean>,
    private val onDarkModeChange: (Boolean) -> Unit,
    private val downloadState: State<DownloadDatabaseViewModel.DownloadState>,
    private val onDownloadLocaleChange: (SettingsHelper.AppLocale) -> Unit,
    private val onDownloadClick: () -> Unit
) : Function3<ComposerHandle, Composer, Int, Unit> {
    override fun invoke(
        scope: ComposerHandle,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark whether the item scope changed, then skip when nothing needs recomposing
        if ((dirty and 6) == 0) {
            // Sets 4 when composer.changed reports the scope differs from the last composition and
            // 2 when it matches; a caller that already set either bit keeps its own answer.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Worked case: changed 16 with an unchanged scope gives dirty 18, and 18 and 0x13 is 18,
        // so the row is skipped while composing can be skipped; changed 0 gives dirty 2, which
        // never matches.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632395210, dirty, -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:460)"
                )
            }
            // displaySection takes the masked flags and then a constant 0 as its last argument;
            // dirty 18 arrives as 2.
            displaySection(
                scope, boldTextEnabled, onBoldTextChange, appLocaleState, onAppLocaleChange, onAdvancedClick,
                appFontSizeState, onAppFontSizeChange, darkModeEnabled, onDarkModeChange, downloadState,
                onDownloadLocaleChange, onDownloadClick, composer, dirty and 0xe, 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
