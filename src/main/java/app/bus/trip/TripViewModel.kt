/*
 * Loads trip regions from BusTrackerApi and publishes them as a Result through LiveData.
 * fetchRegion asks for Chinese or English data depending on the chinese flag. Failures go to the
 * inner handler, so observers of region receive either a success or a failure Result.
 */
package app.bus.trip

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bus.api.BusTrackerApi
import app.logging.AppLogger
import app.model.TripRegion
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class TripViewModel(private val busDataService: BusTrackerApi, private val chinese: Boolean) : ViewModel() {
    private val _tripRegionLiveData = MutableLiveData<Result<List<TripRegion>>>()

    val region: LiveData<Result<List<TripRegion>>> = _tripRegionLiveData


    // Logs the failure and publishes it as a failed result
    inner class TripErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.debug("TripViewModel",AppLogger.stackTraceOf(exception))
              _tripRegionLiveData.value = Result.failure(exception)
        }
    }

    /**
     * Using the CoroutineExceptionHandler companion as the key lets coroutines find this element
     * as their exception handler.
     */
    private val exceptionHandler = TripErrorHandler(CoroutineExceptionHandler)

    fun fetchRegion()  {
        viewModelScope.launch(exceptionHandler) {
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed
            // here.
            _tripRegionLiveData.value = busDataService.getTripRegions(if (chinese) "zh" else "en")
        }
    }



    companion object
}
