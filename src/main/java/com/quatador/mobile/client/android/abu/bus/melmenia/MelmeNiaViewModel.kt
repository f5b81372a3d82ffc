/*
 * Loads airport route data once, when the view model is created, and publishes it through
 * read-only LiveData. The init block fetches a count, used as the default index, and then the
 * airport list off the main thread. It turns each name and route pair into an Airport that holds
 * an immutable route list. A failed fetch gives null or an empty list, so the load still
 * completes.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.melmenia.MelmeNiaRepository
import app.coroutines.AppDispatchers
import app.model.Route
import app.util3.launchSafely
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.withContext

class MelmeNiaViewModel(
    private val repository: MelmeNiaRepository = MelmeNiaRepository()
) : ViewModel() {
    data class AirportRoutes(
        val defaultIndex: Int? = null,
        val airports: ImmutableList<Airport>,
    ) {
        data class Airport(
            val airportName: String,
            val routeKeys: ImmutableList<Route>,
        )
    }

    val routes: LiveData<AirportRoutes> get() = mutableRoutes
    private val mutableRoutes = MutableLiveData<AirportRoutes>()

    init {
        viewModelScope.launchSafely {
            // If the count fails, defaultIndex is left null and the airport list still loads.
            val index = try { repository.getAirportCount() } catch (e: Exception) { null }
            val airports = withContext(AppDispatchers.default) {
                try {
                    repository.getAirports()
                } catch (e: Exception) {
                    listOf()
                }
            }.map {
                AirportRoutes.Airport(it.first, it.second.toImmutableList())
            }.toImmutableList()
            mutableRoutes.value = AirportRoutes(index, airports)
        }
    }
}
