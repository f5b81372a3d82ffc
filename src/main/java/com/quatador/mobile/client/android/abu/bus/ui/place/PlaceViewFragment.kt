package com.quatador.mobile.client.android.abu.bus.ui.place

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.weltevio.bustracker.activities.PlacePickerActivity
import com.weltevio.bustracker.activities.PlaceSearchActivity
import com.weltevio.bustracker.databinding.FragmentPlaceBinding
import com.weltevio.bustracker.location.LocationHelper
import com.weltevio.bustracker.state.PlaceSelectorState
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import nexti.android.bustaipei.R

/**
 * This fragment provides a consistent logic for selecting a place, by both search and map pick.
 * It also persist the user selections between sessions by saving the data to
 * a [SharedPreferences]. The [SharedPreferences] instance and the key for storing data are
 * supplied by calling [setPrefs] and [setPrefsKey].
 *
 *
 * Owners of this fragment set a [PlaceViewListener] through [setListener] if they
 * want to get notified of the place updates.
 *
 *
 * Clients of this fragment may further customize the fragment by calling [setHeaderAndHint]
 * and [setSelectionRequired], etc.
 */
class PlaceViewFragment : Fragment() {

    private var selector: PlaceSelectorState? = null
    private var listener: PlaceViewListener? = null
    private var prefsKey: String? = null
    private var prefs: SharedPreferences? = null

    private var selectionRequired = false
    private val uiProps = PlaceViewUiProps()
    private val actions = ActionHandler()
    private val viewModel: Lazy<PlaceViewModel> =
        createViewModelLazy(PlaceViewModel::class, { viewModelStore })

    // indicate that the location is picked, but listener is not notified yet, since owner activity
    // has been paused.
    private var pendingLocationPick = false
    private var pendingPlacePick = false

    // The following methods are used internally

    private fun useGeocodedLocation(latLng: LatLng) {
        // This is set before the update so that onResume reports the pick. Activity results arrive
        // before the fragment resumes, so the listener is told only once the fragment is active
        // again.
        pendingLocationPick = true
        // A null geocoding result becomes empty place text rather than failing.
        val placeText = LocationHelper.getGeocodedAddress(context, latLng.longitude, latLng.latitude) ?: ""
        updatePlaceText(placeText)
        // An empty id and name mark a selection made only from coordinates.
        updatePlace("", "", latLng, placeText)
    }

    private fun usePlace(place: GossipPlace) {
        // Same deferred reporting as for a geocoded location, but onResume reports it through
        // onPlaceSelected.
        pendingPlacePick = true
        updatePlaceText(place.name)
        updatePlace(place.id, place.name, place.latLng, place.address)
    }

    /**
     * @return a formatted version of current location.
     */
    fun formatLocation(location: Location?): String {
        val adapterOfFragment = viewModel.value.placeData
        val placeText = getPlaceText()
        return adapterOfFragment.formatLocation(location, placeText)
    }

    /**
     * Get the [PlaceSelectorState] of owner activity/fragment
     */
    fun getSelector(): PlaceSelectorState? {
        return selector
    }

    /**
     * Get current listener of this fragment.
     */
    fun getListener(): PlaceViewListener? {
        return listener
    }

    /**
     * Get the latitude of the currently selected place.
     */
    fun getLatitude(): Double {
        return viewModel.value.placeData.latitude
    }

    /**
     * Get the longitude of the currently selected place.
     */
    fun getLongitude(): Double {
        return viewModel.value.placeData.longitude
    }

    /**
     * Get the name of the currently selected place.
     */
    fun getPlaceText(): String {
        return viewModel.value.placeText.value ?: ""
    }

    /**
     * @return True if it is required by owner fragment or activity to provide a place, or no place text is set.
     */
    fun isSelectionRequired(): Boolean {
        // Empty place text makes a selection required even when the owner has not asked for one.
        return selectionRequired || getPlaceText().isEmpty()
    }

    /**
     * Restore the previously saved state
     */
    fun restoreState() {
        // Restore and save do nothing until both setPrefs and setPrefsKey have been called with
        // non-null values.
        if (prefs != null && prefsKey != null) {
            viewModel.value.placeData.restore(prefs!!, prefsKey!!)
            updatePlaceText(viewModel.value.placeData.placeName)
        }
    }

    /**
     * Persist the current state
     */
    fun saveState() {
        if (prefs != null && prefsKey != null) {
            viewModel.value.placeData.save(prefs!!, prefsKey!!)
        }
    }

    /**
     * Set the [PlaceSelectorState] that is updated when the user searches, picks or clears a place.
     */
    fun setSelector(selector: PlaceSelectorState?) {
        this.selector = selector
    }

    /**
     * Set the [PlaceViewListener] so this fragment may report selections.
     */
    fun setListener(listener: PlaceViewListener?) {
        this.listener = listener
    }

    /**
     * Update the current location and persist the state.
     */
    fun updateLocation(location: Location?) {
        viewModel.value.updateLocation(location)
        saveState()
    }

    /**
     * Update currently selected place and persist the state.
     *
     * @param placeId        place ID
     * @param placeName      place name
     * @param coordinates    coordinates of the place
     * @param address        place address or something else for display
     */
    fun updatePlace(placeId: String, placeName: String, coordinates: LatLng?, address: String) {
        viewModel.value.updatePlace(placeId, placeName, coordinates, address)
        saveState()
    }

    /**
     * @see updatePlace
     */
    fun updatePlaceText(placeText: String) {
        viewModel.value.updatePlaceText(placeText)
    }

    /**
     * Set the android [SharedPreferences] instance for storing the saved state.
     *
     */
    fun setPrefs(prefs: SharedPreferences?) {
        this.prefs = prefs
    }

    /**
     * Set the key to store saved state.
     */
    fun setPrefsKey(prefsKey: String?) {
        this.prefsKey = prefsKey
    }

    /**
     * Custom header and hint
     *
     * @param headerResId header string resource id
     * @param hintResId   hint string resource id
     */
    fun setHeaderAndHint(@StringRes headerResId: Int, @StringRes hintResId: Int) {
        uiProps.setHeaderText(getString(headerResId))
        uiProps.setHintText(getString(hintResId))
    }

    /**
     * let UI knows that selection is required for sure to perform an operation.
     *
     * @param selectionRequired true if the requirement is mandatory.
     */
    fun setSelectionRequired(selectionRequired: Boolean) {
        this.selectionRequired = selectionRequired
    }

    /**
     * Swap states with another [PlaceViewFragment]
     *
     * @param another the fragment to swap states with
     */
    fun swapState(another: PlaceViewFragment) {
        val thisPlace = viewModel.value.placeData
        val otherPlace = another.viewModel.value.placeData

        // Snapshot this fragment's data and text before overwriting them. Without the copy, both
        // fragments would end up holding the other fragment's place.
        val t = thisPlace.copy()
        val thisFormatted = getPlaceText()
        thisPlace.copyFrom(otherPlace)
        updatePlaceText(another.getPlaceText())
        saveState()

        otherPlace.copyFrom(t)
        another.updatePlaceText(thisFormatted)
        another.saveState()
    }

    /**
     * internal usage
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and results without data return here, so selectionRequired stays as it
        // was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        data ?: return
        when (requestCode) {
            // Request code 100 matches the search launch in onSearch. Extraction errors are
            // swallowed, and the flag below is still cleared.
            100 -> try {
                val place = PlaceSearchActivity.extractPlace(data)
                if (place != null) {
                    usePlace(place)
                }
            } catch (e: Exception) {
                // ignored
            }

            // Request code 101 matches the picker launch in onPickOnMap.
            101 -> {
                val intent = PlacePickerActivity.launcher
                val place = intent.getResultPlace(data)

                if (place != null) {
                    usePlace(GossipPlace.from(place))
                } else {
                    // no place was picked, fall back to the picked coordinates
                    val latLng = intent.getResultLocation(data)
                    if (latLng != null) {
                        useGeocodedLocation(latLng)
                    }
                }
            }
        }
        // Any OK result with data clears the requirement, even when no place or location could be
        // read from it.
        selectionRequired = false
    }

    /**
     * Internal usage
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DataBindingUtil.inflate<FragmentPlaceBinding>(
            inflater,
            R.layout.fragment_place, container, false
        )
        // binding variable ids: ui props, view model and actions
        binding.setVariable(4, uiProps)
        binding.setVariable(3, viewModel.value)
        binding.setVariable(2, actions)
        // This lets observable view model fields refresh the layout while the fragment's lifecycle
        // is active.
        binding.lifecycleOwner = this
        return binding.root
    }

    /**
     * Internal usage
     */
    override fun onResume() {
        super.onResume()
        // A local copy lets the mutable property be smart-cast to non-null.
        val listener = listener
        if (listener != null) {
            // Each flag is cleared before its callback, so each pick is reported only once. If
            // both picks are pending, the location callback runs before the place callback.
            if (pendingLocationPick) {
                pendingLocationPick = false
                listener.onLocationSelected(this, getLongitude(), getLatitude())
            }
            if (pendingPlacePick) {
                pendingPlacePick = false
                val vmp = viewModel.value.placeData
                listener.onPlaceSelected(this, vmp.placeId, vmp.placeName, vmp.placeLocation)
            }
        }
    }

    /**
     * Listener of that this [PlaceViewFragment] uses to communicate
     * the results with their owner.
     */
    interface PlaceViewListener {
        /**
         * Called when place is updated through either using auto-suggestion [PlaceSearchActivity]
         * or selecting a place on the map.
         *
         *
         * NOTE: The coordinates of the place are passed as the latLng arg.
         *
         * @param v the [PlaceViewFragment] where user selected the place
         * @param into the current place id. May be [Place.getId] Or ""
         * @param name  the current place name
         * @param latLng  The latLng information.
         */
        fun onPlaceSelected(v: PlaceViewFragment, into: String?, name: String, latLng: LatLng?)

        /**
         * Called when location is updated
         *
         * @param v the [PlaceViewFragment] of where user selected the place
         * @param longitude  longitude of the location
         * @param latitude  latitude of the location
         */
        fun onLocationSelected(v: PlaceViewFragment, longitude: Double, latitude: Double)

        /**
         * Called when place is cleared
         */
        fun onPlaceCleared(v: PlaceViewFragment)
    }

    interface PlaceActions {
        fun onPickOnMap()

        fun onSearch()

        fun onClear()
    }

    inner class ActionHandler : PlaceActions {
        override fun onPickOnMap() {
            // The selector moves to mapPickState even when there is no activity and nothing gets
            // launched.
            val selector = getSelector()
            selector?.updateState(
                selector.mapPickState
            )
            if (activity == null) {
                return
            }
            val vm = viewModel.value
            val place: Place
            val vmp = vm.placeData
            // The picker starts from the stored place and sets only its non-empty fields. With no
            // stored coordinates, it starts at the current device location.
            if (vmp.placeLocation != null) {
                val builder = Place.builder()
                    .setLatLng(vmp.placeLocation)
                if (!TextUtils.isEmpty(vmp.placeId)) {
                    builder.setId(vmp.placeId)
                }
                if (!TextUtils.isEmpty(vmp.placeName)) {
                    builder.setName(vmp.placeName)
                }
                if (!TextUtils.isEmpty(vmp.address)) {
                    builder.setAddress(vmp.address)
                }
                place = builder.build()
            } else {
                place = Place.builder().setLatLng(
                    LocationHelper.getCurrentLatLng(context)
                ).build()
            }
            PlacePickerActivity.launcher.launch(
                this@PlaceViewFragment, place, 101, isSelectionRequired()
            )
            // After the launch, the selector moves to pickerState and resultState.
            getSelector()?.let { it.updateStates(it.pickerState, it.resultState) }
        }

        override fun onSearch() {
            val selector = getSelector()
            selector?.updateState(
                selector.searchState
            )
            // The search state has already been set even if the fragment is detached and no search
            // starts.
            val context = context ?: return
            val intent = Intent(context, PlaceSearchActivity::class.java)
            intent.putExtras(
                PlaceSearchActivity.buildArguments(
                    LocationHelper.getCurrentLatLng(context)
                )
            )
            startActivityForResult(intent, 100)
        }

        override fun onClear() {
            selector?.updateState(
                selector!!.clearState
            )
            val context = context
            if (context != null) {
                // The place is first reset to the current location with empty text, and that state
                // is saved. After that the view model is cleared and saved again, so the persisted
                // state is whatever clear leaves behind.
                updatePlace("", "", LocationHelper.getCurrentLatLng(context), "")
            }
            viewModel.value.clear()
            saveState()
            // The listener is notified only after the cleared state has been persisted.
            listener?.onPlaceCleared(this@PlaceViewFragment)
        }
    }

    class PlaceViewUiProps(
        private var headerText: String = "",
        private var hintText: String = ""
    ) {
        fun getHeaderText(): String {
            return headerText
        }

        fun getHintText(): String {
            return hintText
        }

        fun setHeaderText(headerText: String) {
            this.headerText = headerText
        }

        fun setHintText(hintText: String) {
            this.hintText = hintText
        }

        /**
         * Equality and hashCode both use header and hint text, so two props with the same strings
         * compare equal.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is PlaceViewUiProps) return false

            if (headerText != o.headerText) return false
            return hintText == o.hintText
        }

        override fun hashCode(): Int {
            var result = headerText.hashCode()
            result = 31 * result + hintText.hashCode()
            return result
        }

        override fun toString(): String {
            return "PlaceViewUiProps(headerText=$headerText, hintText=$hintText)"
        }
    }

    companion object
}
