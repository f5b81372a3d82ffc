package com.quatador.mobile.client.android.abu.bus.place

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import screens.PlaceSearchScreenContent
import app.location.LocationHelper
import tracking.yi13nSendScreenView
import app.util3.yi13nSend
import bus.theme.BusTheme
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace

internal class PlaceSearchActivity : BaseActivity() {

    companion object {
        fun getPlaceResult(intent: Intent): GossipPlace? {
            // Reads the extra under the same key that setPlaceResult writes. The safe cast returns
            // null when the extra is missing or is not a GossipPlace.
            return intent.getParcelableExtra<Parcelable?>("bundle_key_result_place_search") as? GossipPlace
        }

        fun toBundle(location: LatLng): Bundle {
            val result = Bundle()
            PlaceLocationBundle.setLocation(result, location)
            return result
        }
    }

    /**
     * Takes a LatLng as input and yields a GossipPlace. The result is null when there is no
     * intent, when the result code is not RESULT_OK, or when reading the extra throws.
     */
    internal class PlaceSearchContract : h.a_2<LatLng, GossipPlace?>() {
        override fun c(resultCode: Int, intent: Intent?): GossipPlace? {
            if (intent == null) {
                return null
            }
            // Any exception while unpacking the result becomes null instead of propagating to the
            // caller.
            try {
                return if (resultCode == Activity.RESULT_OK)
                    getPlaceResult(intent)
                else
                    null
            } catch (exception: Exception) {
                return null
            }
        }

        /**
         * The location travels in the extras through toBundle, so onCreate can read it back with
         * PlaceLocationBundle.
         */
        override fun a(context: Context, currentLocation: LatLng): Intent {
            val result = Intent(context, PlaceSearchActivity::class.java)
            result.putExtras(toBundle(currentLocation))
            return result
        }
    }

    private val viewModel: PlaceSearchViewModel by viewModels()
    private lateinit var location: LatLng
    /**
     * The same space id is used for the screen view and for every selection event.
     */
    private val trackingPage = SpaceId.Autocomplete

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        // Falls back to the LocationHelper default when there are no extras or no stored location.
        location = bundle?.let { PlaceLocationBundle.getLocation3(it) }
            ?: (LocationHelper.defaultLocation()).let { LatLng(it.latitude, it.longitude) }
        // Runs an empty-query search before any input, so the screen has a results state from the
        // start.
        viewModel.search("", location = location)
        setContent {
            BusTheme {
                // Clearing the query only resets this text and does not rerun the search.
                val query = remember { mutableStateOf("") }
                val searchResultsState = viewModel.searchResultsFlow.collectAsStateWithLifecycle()
                val historyDeleteRequest = viewModel.historyDelete.collectAsStateWithLifecycle()
                PlaceSearchScreenContent(
                    trackingPage = trackingPage,
                    query = query.value,
                    searchStatus = searchResultsState.value,
                    historyAction = historyDeleteRequest.value,
                    onQueryChange = {
                        query.value = it
                        viewModel.search(it, location = location)
                    },
                    onQueryTextSearched = {
                        viewModel.search(it, location = location)
                    },
                    onClearQuery = {
                        query.value = ""
                    },
                    onResultSelected = {
                        if (it is PlaceItem.Poi) {
                            // Each place kind sends the same event with a different type. Other
                            // kinds send nothing but still return a result.
                            yi13nSend("route_autocomplete_result") {
                                setSpaceId(trackingPage)
                                extras {
                                    putFromPathKey(EventParam.TYPE, "poi")
                                }
                            }
                        } else if (it is PlaceItem.Stop) {
                            yi13nSend("route_autocomplete_result") {
                                setSpaceId(trackingPage)
                                extras {
                                    putFromPathKey(EventParam.TYPE, "stop")
                                }
                            }
                        } else if (it is PlaceItem.Address) {
                            yi13nSend("route_autocomplete_result") {
                                setSpaceId(trackingPage)
                                extras {
                                    putFromPathKey(EventParam.TYPE, "address")
                                }
                            }
                        }
                        setPlaceResult(GossipPlace.from(it.poi))
                        viewModel.deleteHistoryItem(it.poi)
                    },
                    onRequestDeleteHistory = {
                        viewModel.requestDeleteHistory()
                    },
                    onClearHistory = {
                        viewModel.clearHistory()
                    },
                    onResetHistory = {
                        viewModel.resetHistoryDelete()
                    })
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Sent on every resume, so returning to this screen is counted again.
        yi13nSendScreenView(
            Screen.Autocomplete
        ) {
            setSpaceId(trackingPage)
        }
    }

    /**
     * Writes the extra under the key that getPlaceResult reads. finish() does not stop the caller,
     * so deleteHistoryItem still runs after this.
     */
    private fun setPlaceResult(place: GossipPlace?) {
        val resultIntent = Intent()
        resultIntent.putExtra("bundle_key_result_place_search", place)
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
