/*
 * Lets the user pick a place on a map and hands the choice back to the launching screen, either as
 * a named place or as bare coordinates. Callers launch it through the nested contract, which packs
 * the input into intent extras and later turns the result intent into a sealed result. The Compose
 * screen observes the view model's loading flag and nearby results, and it reports selections,
 * search requests and camera stops back through method references. The last camera position is
 * shared state: network reactivation uses it to start a nearby search.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import apilog.ApiLogger
import app.base.BaseActivity
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import app.map.PlaceData
import app.routeplanning.AutocompleteController
import app.routeplanning.RoutePlanningAnalytics
import bus.theme.BusTheme
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerComposables

class PlacePickerActivity : BaseActivity(), NetworkActiveCallback {
    class PlacePickerContract : ActivityResultContract<ContractInput, PlacePickerResult?>() {
        override fun createIntent(context: Context, input: ContractInput): Intent {
            return Intent(context, PlacePickerActivity::class.java).apply {
                putExtra(BUNDLE_KEY_DEFAULT_LOCATION, input.defaultLocation)
                putExtra(BUNDLE_KEY_FIRE_CURRENT_PLACE, input.fireCurrentPlace)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): PlacePickerResult? {
            // Any non-OK code, such as a cancelled pick, yields null, as does an OK result without
            // an intent.
            if (resultCode != Activity.RESULT_OK) return null
            val data = intent ?: return null

            // The named-place extra is checked first, and the coordinates are read only when it is
            // absent. finishWithPlace writes just one of the two keys.
            return getAutocompleteResult(data)?.let { autocomplete ->
                PlacePickerResult.PlaceResult(GossipPlace.from(autocomplete))
            } ?: getLatLngResult(data)?.let { latLng ->
                PlacePickerResult.LatLngResult(latLng)
            }
        }
    }

    private val viewModel: PlacePickerViewModel by viewModels()
    /**
     * Created on first access, which happens during composition or in onResume.
     */
    private val autocompleteController: AutocompleteController by lazy {
        createAutocompleteController()
    }

    /**
     * Null until the map first reports an idle camera, so onNetworkActivated cannot search before
     * then.
     */
    private var lastCameraPosition: CameraPosition? = null

    /**
     * Both assertions throw if the activity was started without a default location, so launching
     * must go through the contract.
     */
    private val defaultLocation: PlaceData
        get() = intent.extras!!.getParcelable<PlaceData>(BUNDLE_KEY_DEFAULT_LOCATION)!!

    private fun finishWithPlace(place: PlaceData) {
        setResult(RESULT_OK, Intent().apply {
            // A place whose name is null or empty, for example "", is returned as coordinates only
            // and parses as LatLngResult.
            if (!place.placeName.isNullOrEmpty()) {
                putExtra(BUNDLE_KEY_RESULT_AUTOCOMPLETE, place)
            } else {
                putExtra(BUNDLE_KEY_RESULT_LOCATION, place.location)
            }
        })
        // setResult comes first so the caller receives the extras when this activity finishes.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val loading by viewModel.loading.collectAsState()
            val nearbyPlaces by viewModel.result.collectAsState()
            BusTheme {
                Scaffold(
                    topBar = PlacePickerComposables.iconLambda
                ) { innerPadding ->
                    Column(
                        modifier = Modifier.padding(top = innerPadding.calculateTopPadding())
                    ) {
                        PlacePicker(
                            nearbyPlaces,
                            loading,
                            ::finishWithPlace,
                            autocompleteController,
                            ::requestSearchNearbyPlace,
                            ::onMapCameraIdle
                        )
                    }
                }
            }
        }

        // The observer follows this activity's lifecycle and calls back into this activity as the
        // NetworkActiveCallback.
        lifecycle.addObserver(
            createNetworkObserver(this)
        )
    }

    override fun onResume() {
        super.onResume()
        autocompleteController.resume()
    }

    private fun onMapCameraIdle(projection: Projection, cameraPosition: CameraPosition) {
        // Only the camera position is kept, and the projection is ignored.
        lastCameraPosition = cameraPosition
    }

    private fun createAutocompleteController(): AutocompleteController {
        return RoutePlanningAnalytics()
    }

    private fun requestSearchNearbyPlace(searchCenter: LatLng) {
        // Each request gets a new ApiLogger that is built from the application context.
        viewModel.fetchNearbyFromRemote(
            searchCenter,
            ApiLogger(applicationContext)
        )
    }

    // Searches around the last camera position when nothing is loading and no places have been loaded yet.
    override fun onNetworkActivated() {
        val centerPosition = lastCameraPosition?.getTargetLatLng()

        // Skips the search while a request is in flight or when results already exist. This keeps
        // a reconnect from sending duplicate requests or replacing places that have already
        // loaded.
        if (!viewModel.isLoading && viewModel.isResultEmpty && centerPosition != null) {
            requestSearchNearbyPlace(centerPosition)
        }
    }

    companion object {
        private const val BUNDLE_KEY_DEFAULT_LOCATION = "bundle_key_default_location"
        private const val BUNDLE_KEY_FIRE_CURRENT_PLACE = "bundle_key_fire_current_place"
        private const val BUNDLE_KEY_RESULT_AUTOCOMPLETE = "bundle_key_result_autocomplete"
        private const val BUNDLE_KEY_RESULT_LOCATION = "bundle_key_result_location"

        /**
         * T is erased, so the cast does not check the type here. The type is enforced where the
         * caller assigns the value to PlaceData or LatLng.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T : Parcelable> getParcelableExtra(intent: Intent, key: String): T? {
            return intent.getParcelableExtra<Parcelable>(key) as T?
        }

        private fun getAutocompleteResult(intent: Intent): PlaceData? {
            return getParcelableExtra(intent, BUNDLE_KEY_RESULT_AUTOCOMPLETE)
        }

        private fun getLatLngResult(intent: Intent): LatLng? {
            return getParcelableExtra(intent, BUNDLE_KEY_RESULT_LOCATION)
        }
    }

    /**
     * Written into the launch intent by PlacePickerContract.createIntent.
     */
    data class ContractInput(val defaultLocation: PlaceData, val fireCurrentPlace: Boolean)

    /**
     * Only parseResult builds these results, as a named place when one was returned and otherwise
     * as coordinates.
     */
    sealed class PlacePickerResult {
        data class PlaceResult(val result: GossipPlace) : PlacePickerResult()
        data class LatLngResult(val result: LatLng) : PlacePickerResult()
    }
}
