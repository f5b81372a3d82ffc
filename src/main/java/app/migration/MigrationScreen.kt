/*
 * Renders the migration flow from the view model's UI state. While loading it shows a centered
 * loader. Once an upload result arrives, Skipped and Uploaded results call their callbacks
 * directly from composition. A failure shows one of two non-cancelable dialogs: a single-button
 * over-limit dialog routed to onDismissOverLimit, or a two-button failure dialog routed to
 * onPositive or onNegative.
 */
package app.migration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.bus.api.BusPreferenceClient
import app.resources2.R
import app.ui2.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun MigrateScreen(
    uiState: State<MigrationViewModel.UiState>,
    color: Color,
    onSkipped: () -> Unit,
    onUploaded: () -> Unit,
    onDismissOverLimit: () -> Unit,
    onPositive: () -> Unit,
    onNegative: () -> Unit
) {
    // Reading uiState.value here subscribes this composable to the State, so each new UiState
    // triggers recomposition and the branch is chosen again.
    when (val value = uiState.value) {
        is MigrationViewModel.UiState.Error -> {
            // The view model wraps every finished upload, successful or not, in Error, so this
            // inner when sees Skipped and Uploaded as well as Failure.
            when (val status = value.status) {
                is BusPreferenceClient.UploadResult.Skipped -> onSkipped()
                is BusPreferenceClient.UploadResult.Uploaded -> onUploaded()
                is BusPreferenceClient.UploadResult.Failure -> {
                    val exception = status.exception
                    // Only a PreferenceException whose error reports isOverLimit gets the
                    // over-limit dialog; any other exception falls through to the generic failure
                    // dialog, including exceptions the view model caught and wrapped itself.
                    if (exception is PreferenceException && exception.error.isOverLimit) {
                        // Single-button dialog: an empty negative text leaves only the positive button
                        LorsaLiaWithBody(
                            title = stringResource(id = R.string.migration_over_limit_title),
                            body = stringResource(id = R.string.migration_over_limit_message),
                            confirmButtonText = stringResource(id = R.string.migration_over_limit_positive),
                            dismissButtonText = "",
                            cancelable = false,
                            onClick = remember(onDismissOverLimit) {
                                { _: Boolean? -> onDismissOverLimit() }
                            },
                        )
                    } else {
                        // The click lambda is remembered against both callbacks, so it is rebuilt
                        // only when one of them changes rather than on every recomposition.
                        LorsaLiaWithBody(
                            title = stringResource(id = R.string.migration_failed_title),
                            body = stringResource(id = R.string.migration_failed_message),
                            confirmButtonText = stringResource(id = R.string.migration_failed_positive),
                            dismissButtonText = stringResource(id = R.string.migration_failed_negative),
                            cancelable = false,
                            onClick = remember(onPositive, onNegative) {
                                { isPositive: Boolean? ->
                                    if (isPositive == true) {
                                        // isPositive is nullable, and only an explicit true counts
                                        // as positive.
                                        onPositive()
                                    } else {
                                        // Both false and null route here.
                                        onNegative()
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }

        // Loading is the initial state and is set again at the start of each upload, so the loader
        // stays up until a result replaces it.
        MigrationViewModel.UiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                BusMangoLoader(color = color)
            }
        }
    }
}
