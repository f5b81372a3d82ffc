/*
 * Loads a station's train timetable and two banner ad views at the same time, then publishes them
 * together as one Result through LiveData. getStationTimetableResult runs in viewModelScope and
 * splits the trains by their direction flag. For each direction it finds the first departure after
 * the given time and attaches one ad. releaseAds clears the published value and destroys the ad
 * views it held.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import ads.AdConfig
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.railway.RailwayRepository
import app.train.TrainTimetable

/**
 * adViewFactory is a var, so replacing it only affects ads created by later loads.
 */
class StationTimetableViewModel(
        private val repository: RailwayRepository,
        var adViewFactory: BusAdViewFactory,
) : ViewModel() {
    /**
     * Holds null before the first load finishes and again after releaseAds; otherwise it holds a
     * failure or a complete StationTimetable.
     */
    private val resultData = MutableLiveData<Result<StationTimetable>>()

    // Clears the result and destroys its ad views
    fun releaseAds() {
        // The value is read before it is cleared, so its ad views can still be reached and
        // destroyed after observers receive null.
        val value = resultData.value
        resultData.value = null
        val stationTimetable = value?.getOrNull()
        stationTimetable?.clockwiseAd?.adView?.destroy()
        stationTimetable?.counterCWAd?.adView?.destroy()
    }

    fun getResult(): LiveData<Result<StationTimetable>> = resultData

    /**
     * Each call launches an independent load and nothing cancels earlier ones, so whichever load
     * finishes last sets the value; nowTime is compared directly with depTimeMillis.
     */
    fun getStationTimetableResult(date: String, stationId: String, nowTime: Long, adScenario: AdConfig.Placement, adWidth: Int, adHeight: Int) {
        viewModelScope.launch {
            val timetableDeferred = async { repository.getStationTimeTable(date, stationId) }
            // Index 0 becomes the clockwise ad and index 1 the counter-clockwise ad; any exception
            // from create yields null, so a missing ad never fails the result.
            val adsDeferredList = List(2) {
                async {
                    try {
                        // Ad
                        adViewFactory.create(0, minHeightDp = adHeight, maxWidthDp = adWidth)
                    } catch (e: Exception) {
                        // Ad error ignore
                        null
                    }
                }
            }

            // Train timetable
            val trains = timetableDeferred.await().getOrElse {
                // A timetable failure is published on its own and the ad views are destroyed unused.
                adsDeferredList.forEach { deferred -> deferred.await()?.destroy() }
                resultData.value = Result.failure(it)
                // Leaving the coroutine here keeps a success from also being published.
                return@launch
            }

            // Clockwise direction
            val clockwise = trains.filter { it.isDirectionZero }.toImmutableList()

            // Find first departure after now
            val clockwiseNowPosition = clockwise.indexOfFirst { it.depTimeMillis > nowTime }

            // Clockwise ad
            val clockwiseAd = adsDeferredList[0].await()?.let { TrainTimetableAd(it) }

            // Counter Clockwise direction
            val counterCW = trains.filter { !it.isDirectionZero }.toImmutableList()

            // Find first departure after now
            val counterCWNowPosition = counterCW.indexOfFirst { it.depTimeMillis > nowTime }

            // Counter Clockwise ad
            val counterCWAd = adsDeferredList[1].await()?.let { TrainTimetableAd(it) }

            resultData.value = Result.success(
                    StationTimetable(
                            clockwise = clockwise,
                            clockwiseNowPosition = clockwiseNowPosition,
                            clockwiseAd = clockwiseAd,
                            counterCW = counterCW,
                            counterCWNowPosition = counterCWNowPosition,
                            counterCWAd = counterCWAd,
                    )
            )
        }
    }

    /**
     * The repository defaults to a new RailwayRepository; the ad factory must be passed in.
     */
    class StationTimetableViewModelFactory(
            private val repository: RailwayRepository = RailwayRepository(),
            private val adViewFactory: BusAdViewFactory,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so every request gets this view model through the unchecked
            // cast.
            return StationTimetableViewModel(repository, adViewFactory) as T
        }
    }

    /**
     * A position is -1 when no departure is later than nowTime, for example departures at 1000 and
     * 2000 give 1 for nowTime 1500 but -1 for 2500.
     */
    data class StationTimetable(
            val clockwise: ImmutableList<TrainTimetable>,
            val clockwiseNowPosition: Int,
            val clockwiseAd: TrainTimetableAd?,
            val counterCW: ImmutableList<TrainTimetable>,
            val counterCWNowPosition: Int,
            val counterCWAd: TrainTimetableAd?,
    )

    data class TrainTimetableAd(val adView: AdBannerView)
}
