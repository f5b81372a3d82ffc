/*
 * Loads a route into LiveData for observers and then loads its path polylines. downloadRoute is
 * the entry point: it retries on the I/O dispatcher until a route arrives, and only then starts
 * the route-line request with that route's key.
 */
package bus2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import app.data.xml.PolylineXmlHandler.PathPolyline
import app.model.Route
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BusViewModel(
    private val repository: BusRepository = BusRepository(),
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io,
) : ViewModel() {

    private val route = MutableLiveData<Route>()
    val routeLiveData: LiveData<Route>
        get() = route

    private val routeLine = MutableLiveData<List<PathPolyline>>()
    val routeLineLiveData: LiveData<List<PathPolyline>>
        get() = routeLine

    fun downloadRoute(routeId: Int, locale: String) {
        viewModelScope.launch {
            val downloadedRoute = withContext(ioDispatcher) {
                // Retry every 3 seconds until the route is available
                var fetchedRoute: Route? = null
                // There is no attempt limit, and getOrNull turns a failed Result into null, so
                // failures are retried too; the loop stops once a route arrives or the scope is
                // cancelled during delay.
                while (fetchedRoute == null) {
                    fetchedRoute = repository.fetchRoute(routeId, locale).getOrNull()
                    if (fetchedRoute == null) {
                        delay(3000)
                    }
                }
                fetchedRoute
            }
            // This runs on viewModelScope's main dispatcher after withContext returns, so setValue
            // is not called from the I/O thread.
            route.value = downloadedRoute
            downloadRouteLine(downloadedRoute.routeKey)
        }
    }

    private fun downloadRouteLine(id: Int) {
        viewModelScope.launch {
            val routerLineList = withContext(ioDispatcher) {
                repository.fetchRouteLine(id).getOrNull()
            }
            // A failed route-line fetch keeps any earlier polylines and is not retried.
            routerLineList?.also {
                routeLine.value = it
            }
        }
    }
}
