/*
 * Loads one train's details and an optional ad at the same time, then publishes a single Result
 * for the screen through LiveData. The train data becomes schedule rows with the ad placed among
 * them, and a failed train lookup becomes a failed Result. A factory builds the view model with a
 * repository and the ad factory, which the activity may later replace.
 */
package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import ads.AdConfig
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.async
import app.railway.RailwayRepository
import app.railway2.AdItem
import app.railway2.ScheduleItem
import app.railway2.TrainInfoScreenData
import app.railway2.TrainScheduleItem
import kotlinx.coroutines.launch as launchCoroutine

class TrainInfoViewModel(
    private val repository: RailwayRepository,
    var adsService: BusAdViewFactory?,
) : ViewModel() {

    private val _state: MutableLiveData<Result<TrainInfoScreenData>> = MutableLiveData()
    val trainInfoState: LiveData<Result<TrainInfoScreenData>> = _state

    fun fetchTrainInfoScreenData(trainId: String, lang: String, screen: AdConfig.Placement?, widthDp: Int, heightDp: Int) {
        // Each call starts its own coroutine, so a retry during a running load can lead to two
        // writes to the state, with the last one to finish winning.
        viewModelScope.launchCoroutine {
            val trainInfoDeferred = async { repository.getTrainInfo(trainId, lang) }
            // An ad is requested only when both an ad factory and a placement are given; otherwise
            // no ad row is added.
            val scheduleAdViewDeferred = if (adsService != null && screen != null) {
                async {
                    // A failing ad load gives no ad rather than failing the whole screen.
                    try {
                        adsService?.create(0, minHeightDp = heightDp, maxWidthDp = widthDp)
                    } catch (e: Exception) {
                        null
                    }
                }
            } else {
                null
            }

            // Both loads run at once, but the state is set only after both finish, so a slow ad
            // also delays the schedules.
            val trainInfoResult = trainInfoDeferred.await()
            val adsView = scheduleAdViewDeferred?.await()

            _state.value = if (trainInfoResult.isSuccess) {
                val trainInfo = trainInfoResult.getOrThrow()
                val schedules = trainInfo.schedules.map { schedule ->
                    TrainScheduleItem(
                        trainName = trainInfo.displayName,
                        arrivalTime = schedule.arrTimeMillis.toString(),
                        departureTime = schedule.depTimeMillis.toString(),
                        a11yContentDescription = "Train schedule",
                        schedule = schedule
                    )
                }

                val schedulesWithAd = mutableListOf<ScheduleItem>().apply {
                    addAll(schedules)

                    // The ad goes after the third schedule, or at the end of a shorter list
                    adsView?.let {
                        // With five schedules the ad goes in at index 3 as the fourth row; with
                        // two it goes in at index 2, after both.
                        val position = minOf(schedules.size, 3)
                        add(position, AdItem(adView = it))
                    }
                }

                // hasSchedules counts only the schedules, so a train with no schedules but an ad
                // reports false.
                Result.success(
                    TrainInfoScreenData(
                        fullName = trainInfo.displayName,
                        remark = trainInfo.remark,
                        hasSchedules = schedules.isNotEmpty(),
                        listItems = schedulesWithAd.toImmutableList()
                    )
                )
            } else {
                // The repository's own error is dropped here, so the screen sees only this
                // message.
                Result.failure(Exception("Failed to fetch train info"))
            }
        }
    }

    class TrainInfoViewModelFactory(
        private val repository: RailwayRepository = RailwayRepository(),
        private val adsService: BusAdViewFactory?,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a TrainInfoViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TrainInfoViewModel(repository, adsService) as T
        }
    }

    companion object
}
