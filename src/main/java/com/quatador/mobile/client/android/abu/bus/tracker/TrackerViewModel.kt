package com.quatador.mobile.client.android.abu.bus.tracker

import androidx.collection.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.BusService
import com.quatador.mobile.client.android.abu.bus.result.BusResult
import com.quatador.mobile.client.android.abu.bus.result.BusResultPublisher
import com.quatador.mobile.client.android.abu.bus.util.coroutine.dispatcher.DispatcherProvider
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup.Bus
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class TrackerViewModel(
    private val busService: BusService,
    private val pollIntervalSeconds: Long,
    /**
     * Repository that supplies the bus groups and performs the bus operations.
     */
    private val repository: BusRepository = BusRepository()
) : ViewModel(), LifecycleObserver {

    /**
     * List of [BusItem], kept in sync with the repository's first bus group.
     */
    val buses: MutableLiveData<List<BusItem>>
    //Bus group ID
    private val busGroupId = MutableLiveData<Int>()
    val busGroupIdLiveData = busGroupId as LiveData<Int>
    /**
     * Registered under the CoroutineExceptionHandler key, so a failure in a launch below is
     * logged, and the publish or callback for that call is skipped.
     */
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)
    /**
     * Dispatcher for the repository operations
     */
    private val scope = DispatcherProvider.get()
    /**
     * This is boolean value that handles if the polling is activated.
     */
    private val pollingActive = AtomicBoolean(false)
    /**
     * A var, because a shut-down executor cannot take new tasks and activatePooling has to swap in
     * a new one.
     */
    private var executor = createExecutor()
    private val mutableResult = MutableLiveData<BusResult.Error>()

    init {
        //Keep the bus list in sync with the bus groups of the repository
        buses = MediatorLiveData<List<BusItem>>().apply {
            // Starts empty, so resuming before the preferences load schedules no polling.
            value = emptyList()
            this.addSource(
                repository.getBusGroups(),
                PreferenceObserver(
                    this,
                    this@TrackerViewModel
                )
            )
        }
    }

    private fun activatePooling() {
        //If we are already polling, we don't need to restart the polling
        if (pollingActive.get()) {
            return
        }
        if (executor.isShutdown) {
            executor = createExecutor()
        }

        //Start polling for every bus in the list.
        ArrayList<String>().apply {
            val value = buses.value ?: emptyList()
            for (bus in value) {
                add(bus.licensePlate)
            }
        }.distinct().forEach { licensePlate ->
            executor.scheduleAtFixedRate(
                PollTask(
                    buses,
                    licensePlate,
                    busService
                ), 0, pollIntervalSeconds, TimeUnit.SECONDS
            )
        }
        pollingActive.set(true)
    }

    private fun deactivatePooling() {
        // Periodic tasks still queued are dropped by shutdown; a task already running finishes
        // first.
        executor.shutdown()
        pollingActive.set(false)
    }

    private fun createExecutor(): ScheduledExecutorService {
        // A single thread runs every poll task one at a time, so a slow poll delays the others. At
        // a fixed rate, a run longer than the period makes the next run start late, never overlap.
        return Executors.newScheduledThreadPool(1)
    }

    private val result: LiveData<BusResult.Error> = mutableResult

    /**
     * This reloads the bus group through the repository and publishes the result
     */
    fun reload() {
        // The repository runs on the dispatcher; publishing then happens back on the
        // viewModelScope context.
        viewModelScope.launch(exceptionHandler) {
            val res = withContext(scope) {
                repository.fetchBusGroup()
            }
            BusResultPublisher.publish(res, mutableResult)
        }
    }

    /**
     * This removes a bus through the repository
     * @param bus The bus that needs to be removed
     * @param group the group value passed to the repository
     * @param callback receives the result of the repository.
     */
    fun removeBus(
        bus: Bus,
        group: Int,
        callback: (BusResult<*>) -> Unit
    ) {
        viewModelScope.launch(exceptionHandler) {
            val res = withContext(scope) {
                repository.removeBus(bus, group)
            }
            callback(res)
        }
    }

    fun reorderBus(
        index: IntArray,
        group: Int,
        callback: (BusResult<*>) -> Unit
    ) {
        viewModelScope.launch(exceptionHandler) {
            val res = withContext(scope) {
                repository.reorderBus(index, group)
            }
            callback(res)
        }
    }


    /**
     * Lifecycle callback for when the lifecycle is paused
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        deactivatePooling()
    }

    /**
     * Lifecycle callback for when the lifecycle is resumed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        activatePooling()
    }

    override fun onCleared() {
        deactivatePooling()
    }

    companion object {
        private val TAG = TrackerViewModel::class.java.canonicalName
    }

    private class LoggingExceptionHandler(key: CoroutineContext.Key<*>) :
        CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Log.l(
                TAG,
                exception
            )
        }
    }

    private class PreferenceObserver(
        private val data: MutableLiveData<List<BusItem>>,
        private val model: TrackerViewModel
    ) :
        Observer<PreferenceResult<List<BusGroup>>> {

        override fun onChanged(status: PreferenceResult<List<BusGroup>>) {
            //Once the preferences are loaded, rebuild the bus list from the first bus group, reusing the known items.
            if (status.status == PreferenceStatus.Loaded) {
                // Keyed by plate; if the current list repeats a plate, the last item wins.
                val localMap = ArrayMap<String, BusItem>().apply {
                    val value = data.value
                    for (local in value ?: emptyList<BusItem>()) {
                        this[local.licensePlate] = local
                    }
                }
                // Only the first group is used. With no groups, the list and group id stay
                // unchanged, but polling, if on, is still restarted below.
                val busGroup = status.data.firstOrNull()
                if (busGroup != null) {
                    // copy keeps every other field of a known item and overwrites only the plate,
                    // alias and id. Null buses give an empty list.
                    data.value = (busGroup.buses ?: listOf()).map { item ->
                        localMap[item.licensePlate]?.copy(
                            licensePlate = item.licensePlate,
                            alias = item.alias,
                            id = item.id
                        ) ?: BusItem(
                            licensePlate = item.licensePlate,
                            alias = item.alias,
                            id = item.id
                        )
                    }
                    model.busGroupId.value = busGroup.id
                }
                // we restart the polling so that it follows the updated bus list, but only while it
                // is on: a list loaded while paused is polled from onResume
                if (model.pollingActive.get()) {
                    model.deactivatePooling()
                    // deactivatePooling must come first: it clears pollingActive and shuts the
                    // executor down, so activatePooling does not return early and schedules tasks
                    // for the new plate list on a fresh executor.
                    model.activatePooling()
                }
            }
        }
    }
}
