/*
 * Runs the local-preference upload on an IO dispatcher and publishes its progress as a StateFlow
 * of UiState, starting at Loading. Every finished outcome is published as Error carrying the
 * upload result, successes included. An Exception becomes a Failure inside the try/catch. Any
 * other Throwable becomes a Failure through the coroutine exception handler.
 */
package app.migration

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bus.api.BusPreferenceClient
import app.coroutines.AppDispatchers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MigrationViewModel(
    private val repository: MigrationRepository = MigrationRepository()
) : ViewModel() {
    private val dispatcher: CoroutineDispatcher = AppDispatchers.io()

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    sealed class UiState {
        data object Loading : UiState()
        class Error(val status: BusPreferenceClient.UploadResult) : UiState()
    }

    /**
     * The handler is registered under CoroutineExceptionHandler's companion key, so the launched
     * coroutine uses it as its handler. It receives throwables that are not Exceptions, since
     * those escape the catch below.
     */
    private val exceptionHandler = UploadExceptionHandler(CoroutineExceptionHandler)

    fun uploadLocalIfUserLogin(context: Context) {
        viewModelScope.launch(exceptionHandler) {
            // Resetting to Loading first means a repeated call shows the loader again until the
            // new result arrives.
            _uiState.value = UiState.Loading
            _uiState.value = try {
                UiState.Error(
                    withContext(dispatcher) {
                        // Passing the application context keeps the caller's context, possibly an
                        // Activity, from being held by the background work.
                        repository.hasRemoteFavorites(context.applicationContext)
                    }
                )
            } catch (e: Exception) {
                UiState.Error(BusPreferenceClient.UploadResult.Failure(e))
            }
        }
    }

    private inner class UploadExceptionHandler(
        key: CoroutineContext.Key<CoroutineExceptionHandler>
    ) : AbstractCoroutineContextElement(
        key
    ), CoroutineExceptionHandler {
        /**
         * This turns an uncaught throwable into the same Failure state that the catch block
         * produces, so the screen shows the failure dialog rather than staying on Loading.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            _uiState.value =
                UiState.Error(BusPreferenceClient.UploadResult.Failure(exception))
        }
    }
}
