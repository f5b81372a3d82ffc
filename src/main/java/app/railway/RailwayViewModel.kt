/*
 * Exposes railway data to the UI as LiveData holding a Result or null. fetchData publishes what
 * the repository returns, reset clears it, and clearExpiredTrainData deletes stale train files off
 * the main thread.
 */
package app.railway

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import kotlinx.coroutines.launch as launchTask
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import kotlinx.coroutines.launch

class RailwayViewModel(
  private val repository: RailwayRepository = RailwayRepository()
) : ViewModel() {

  private val uiState: MutableLiveData<Result<RailwayData>?> = MutableLiveData()

  val uiStateLiveData: LiveData<Result<RailwayData>?>
    get() = uiState

  fun clearExpiredTrainData(context: Context) {
    viewModelScope.launch(AppDispatchers.io()) {
      TrainHelper.deleteStaleTrainFiles(context.applicationContext, false)
    }
  }

  fun reset() {
    uiState.value = null
  }

  fun fetchData(railwayType: RailType) {
    viewModelScope.launchTask {
      // This runs on viewModelScope's main dispatcher, so value can be assigned directly. When
      // fetches overlap, the last one to finish wins.
      uiState.value = repository.getRailwayData(railwayType)
    }
  }
}
