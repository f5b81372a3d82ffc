/*
 * Loads one station's timetable through RailwayRepository on the view model's scope and publishes
 * it as a StateFlow, together with the index of the first train departing after a given time.
 */
package app.railway

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.train.TrainTimetable
import kotlinx.coroutines.launch as launchIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HighSpeedRailViewModel(
    private val repository: RailwayRepository = RailwayRepository(),
) : ViewModel() {
    data class TimeTableResult(val timeTable: List<TrainTimetable>, val nowPosition: Int)

    /**
     * Stays null until the first load finishes; a failed fetch passes through map unchanged as the
     * same failure.
     */
    private val mutableResult = MutableStateFlow<Result<TimeTableResult>?>(null)
    val result: StateFlow<Result<TimeTableResult>?> = mutableResult.asStateFlow()

    fun loadTimeTable(date: String, stationId: String, nowMillis: Long = System.currentTimeMillis()) {
        viewModelScope.launchIn {
            val fetched = repository.getStationTimeTable(date, stationId)
            mutableResult.value = fetched.map { timeTable ->
                val nowPosition = timeTable.indexOfFirst { it.depTimeMillis > nowMillis }.coerceAtLeast(0)
                TimeTableResult(timeTable, nowPosition)
            }
        }
    }
}
