/*
 * Runs a database download for a locale and publishes its progress as a state flow that moves from
 * Idle to Downloading, then to DownloadComplete carrying the result's success flag. Setting Idle
 * during a download takes priority over the result. Any exception except cancellation ends in a
 * failed DownloadComplete, unless the state was already reset to Idle.
 */
package settings.download

import android.content.Context
import app.settings.SettingsHelper.AppLocale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import usecase.DatabaseUpdateUseCase

class DownloadDatabaseUseCase(
    private val databaseUpdateUseCase: DatabaseUpdateUseCase = DatabaseUpdateUseCase()
) {
    sealed class DownloadState {
        object Idle : DownloadState()
        object Downloading : DownloadState()
        data class DownloadComplete(val targetLocale: AppLocale, val isSuccess: Boolean) : DownloadState()
    }

    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val stateFlow: StateFlow<DownloadState> = _state.asStateFlow()

    fun resetState() {
        _state.value = DownloadState.Idle
    }

    fun clearState() {
        _state.value = DownloadState.Idle
    }

    suspend fun start(context: Context, locale: AppLocale) {
        try {
            _state.value = DownloadState.Downloading
            val result = databaseUpdateUseCase.downloadNewDatabaseAndUpdateObneNex(context, locale)
            // compareAndSet only replaces Downloading, so if resetState or clearState set Idle in
            // the meantime, the result is dropped and the state stays Idle.
            _state.compareAndSet(DownloadState.Downloading, DownloadState.DownloadComplete(locale, result.isSuccess))
        } catch (e: Exception) {
            // Cancellation is rethrown so that the coroutine stops instead of reporting a failed
            // download.
            if (e is CancellationException) throw e
            // A reset while downloading keeps the idle state
            if (_state.value is DownloadState.Idle) {
                return
            }

            _state.value = DownloadState.DownloadComplete(locale, false)
        }
    }

}
