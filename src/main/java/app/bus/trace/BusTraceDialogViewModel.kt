/*
 * Holds the user's bus group for a dialog. Repository state flows through a mediator into
 * busGroupResult, and addBus reads that latest value to get the version key it passes back to the
 * repository. Reload failures go to error, while addBus reports through its callback.
 */
package app.bus.trace

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util3.postErrorIfFailed

class BusTraceDialogViewModel(
    private val repository: BusTraceRepository = BusTraceRepository()
) : ViewModel() {

    // Uncaught coroutine failures are ignored
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private val scope = AppDispatchers.background()

    private val mutableError = MutableLiveData<Throwable>()
    val error: LiveData<Throwable> = mutableError

    /**
     * Like any MediatorLiveData, it observes its source only while busGroupResult has an active
     * observer. Without one, its value stays null and addBus fails.
     */
    val busGroupResult: LiveData<PreferenceResult<BusGroup>> = MediatorLiveData<PreferenceResult<BusGroup>>().apply {
        addSource(repository.getBusTraceState()) { result ->
            handleBusGroupResult(this, result)
        }
    }

    fun addBus(alias: String,
               busId: String,
               callback: (Result<List<BusGroup>>) -> Unit) {
        viewModelScope.launch(exceptionHandler) {
            val lastPreference = busGroupResult.value
            val status = lastPreference?.status
            val preferenceId = lastPreference?.data?.id
            // A missing value, any status other than Loaded, or a loaded group without an id gives
            // a failure instead of a repository call.
            val result = if (status != PreferenceStatus.Loaded || preferenceId == null) {
                Result.failure(IllegalStateException("bus is still loading"))
            } else {
                // The repository call runs on the background dispatcher. The callback below then
                // runs back on the main dispatcher of viewModelScope.
                withContext(scope) {
                    repository.addBus(
                        bus = BusGroup.Bus(alias, busId),
                        versionKey = preferenceId)
                }
            }

            callback.invoke(result)
        }
    }

    fun reload() {
        viewModelScope.launch(exceptionHandler) {
            val response = repository.reload()
            // Only a failed reload is posted. Fresh data arrives through getBusTraceState instead.
            response.exceptionOrNull()?.let(mutableError::postValue)
        }
    }

    private fun handleBusGroupResult(mediator: MediatorLiveData<PreferenceResult<BusGroup>>,
                                     result: PreferenceResult<List<BusGroup>>) {
        if (result.status == PreferenceStatus.Loaded) {
            // Only the first group of a loaded list is shown. A loaded empty list leaves the
            // previous value in place.
            result.data.firstOrNull()?.let {
                mediator.value = PreferenceResult(it, PreferenceStatus.Loaded)
            }
        } else {
            // Other statuses publish an empty BusGroup that carries the status, so observers still
            // see it and addBus refuses to run.
            mediator.value = PreferenceResult(BusGroup(), result.status)
        }
    }
}
