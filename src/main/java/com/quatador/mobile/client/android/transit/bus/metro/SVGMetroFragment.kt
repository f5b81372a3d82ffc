/*
 * Shows a metro map in a MetroView, fills it from two files fetched by MetroViewModel, and puts
 * the map on a station near the user. Arguments from newInstance carry the line, an optional stop
 * coordinate and tab visibility, which onCreate and onViewCreated read. The map stays invisible
 * until the files are loaded after layout; then a station is picked from the device location, the
 * stop coordinate or a fallback point. Tapping a station shows a bottom bar, and tapping that bar
 * opens a web sheet with station info. The chosen display type is kept in MetroFareOption,
 * restored from and saved to SettingsHelper.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.bus.api.BusUrls
import com.google.android.gms.maps.model.LatLng
import com.weltevio.bustracker.widgets.MetroView
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import app.bus.contract.BundleDoubleDelegate
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleSerializableDelegate
import app.location.LocationHelper
import app.model.StopInfo
import resources.R
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import app.metro.MetroViewModel
import app.view.reference.FragmentViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import java.io.File
import java.io.Serializable

class SVGMetroFragment : MetroFragment {
    /**
     * Bundle extension properties stored under fixed keys; -1.0 is the default for each coordinate
     * and is later treated as "no coordinate given".
     */
    private var Bundle.longitude: Double by BundleDoubleDelegate("bundle_key_longitude", -1.0)
    private var Bundle.latitude: Double by BundleDoubleDelegate("bundle_key_latitude", -1.0)
    private var Bundle.metro: Serializable? by BundleSerializableDelegate("bundle_key_metro", null)
    private var Bundle.tabVisibility: Int by BundleIntDelegate("bundle_key_tab_visibility", 0)

    /**
     * Stop location from the arguments; it stays null when either coordinate was left at -1.0.
     */
    private var lastLocation: Location? = null

    /**
     * Built on first use, which calls requireContext, so it must not be read before the fragment
     * is attached. When getMetro() gives null, the line for AppEnvironment.region is used instead.
     */
    private val model: MetroFareOption by lazy {
        val metro: MetroLine = getMetro() ?: MetroLine.forRegion(AppEnvironment.region)
        MetroFareOption.create(
            metro,
            SettingsHelper(requireContext()).getMetroDisplayType(metro)
        )
    }

    /**
     * Each view is looked up through requireView, so these fields may be read only while the
     * fragment's view exists.
     */
    private val metroView: MetroView by ViewReferenceDelegate<MetroView>(FragmentViewReferenceFactory(this)) {
        requireView().findViewById(R.id.metro_view)
    }
    private val loader: BusMangoLoader by ViewReferenceDelegate<BusMangoLoader>(FragmentViewReferenceFactory(this)) {
        requireView().findViewById(R.id.loader)
    }
    private val textBottom: TextView by ViewReferenceDelegate<TextView>(FragmentViewReferenceFactory(this)) {
        requireView().findViewById(R.id.text_bottom)
    }

    private val routeType = SpaceId.MRTRoute

    private val metroViewModel: MetroViewModel by viewModels()

    constructor() : super()

    constructor(metro: MetroLine) : super(metro)

    /**
     * Centres on the given location, then highlights a station from the argument stop location, or
     * from currentLatLng when there is none. Calls are ignored while no view exists.
     */
    fun onUserLocation(userLocation: Location) {
        if (!isViewCreated()) return
        moveMapTo(userLocation)
        updateMapLocation(lastLocation)
    }

    /**
     * Builds a synthetic Location from the fallback point in currentLatLng and sends it through
     * onUserLocation, so the map still gets a station without location permission.
     */
    fun requestDefaultLocation() {
        if (!isViewCreated()) return
        val latLng: LatLng = currentLatLng()
        val location = Location("NoLocationPermission")
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        onUserLocation(location)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val longitude: Double = arguments?.longitude ?: -1.0
        val latitude: Double = arguments?.latitude ?: -1.0

        // Both values must differ from -1.0; for example longitude 121.5 with latitude -1.0 leaves
        // lastLocation null.
        if (longitude != -1.0 && latitude != -1.0) {
            val location = Location("busStopLocation")
            location.longitude = longitude
            location.latitude = latitude
            lastLocation = location
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_svg_metro, container, false)
    }

    override fun onPause() {
        super.onPause()
        metroView.pause()
        // Keeps the current display type so the next model built for this line starts on it.
        SettingsHelper(requireContext()).saveMetroDisplayType(model)
    }

    override fun onResume() {
        super.onResume()
        metroView.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val settings: SettingsHelper = SettingsHelper(requireContext())

        // Kept transparent until the map files are loaded, then set back to 1 below.
        metroView.alpha = 0f
        metroView.setListener { stop: StopInfo? ->
            context?.let { ctx ->
                if (stop == null) return@let
                styleStationView(textBottom, stop, settings)
                bindStationText(textBottom, stop)
                val anim = AnimationUtils.loadAnimation(ctx, R.anim.text_bottom_in)
                textBottom.startAnimation(anim)
                // The tapped stop is kept in the tag, which the click handler below reads back.
                textBottom.tag = stop
                textBottom.visibility = View.VISIBLE
            }
        }
        textBottom.setOnClickListener { v ->
            val stop = v.tag as? StopInfo ?: return@setOnClickListener
            sendSimpleEvent(model.stationKey)
            val (_, stationName) =
                if (AppEnvironment.isChinese())
                    Pair(stop.stopName, stop.stopName)
                else
                    Pair(stop.routeName, stop.routeName)

            StationWebSheetFragment
                .newInstance(
                    BusUrls.getStationInfoUrl(model.metro, stop.stopId),
                    stationName,
                )
                .show(parentFragmentManager, null)

            yi13nSendScreenView(Screen.MRTStationInfo) {
                setSpaceId(SpaceId.MRTStationInfo)
            }
        }
        // Hidden until a station is tapped on the map.
        textBottom.visibility = View.GONE

        val metroLine = arguments?.metro as? MetroLine

        // The fetch runs only when the arguments hold a MetroLine; both factories set one.
        metroLine?.let { metroViewModel.fetchMetroMap(it) }

        metroViewModel.result.observe(viewLifecycleOwner) { metroResult: Pair<File, File> ->
            lifecycleScope.launchWhenCreated {
                // Snapshot of the device location, taken when the coroutine runs.
                val location: Location? = LocationHelper.lastLocation

                // The map files are applied only once the metro view has been laid out.
                if (!metroView.isLaidOut || metroView.isLayoutRequested()) {
                    // The listener removes itself on its first call, so later relayouts do not
                    // reload the files or move the map again.
                    metroView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            view.removeOnLayoutChangeListener(this)
                            metroView.loadData(metroResult.first, metroResult.second)
                            metroView.setDisplayType(model.selected.code)
                            // A device location moves the map only when no stop location came in
                            // the arguments; either way a station is then highlighted from
                            // lastLocation or the fallback point. With no location and no
                            // permission the default location is used. With permission but no
                            // location yet, no station is chosen here.
                            if (location != null) {
                                if (lastLocation == null) {
                                    moveMapTo(location)
                                }
                                updateMapLocation(lastLocation)
                            } else if (!LocationHelper.hasLocationPermission(view.context)) {
                                requestDefaultLocation()
                            }
                            metroView.alpha = 1f
                            loader.visibility = View.GONE
                        }
                    })
                } else {
                    // The view is already laid out, so the same steps run at once.
                    metroView.loadData(metroResult.first, metroResult.second)
                    metroView.setDisplayType(model.selected.code)
                    if (location != null) {
                        if (lastLocation == null) {
                            moveMapTo(location)
                        }
                        updateMapLocation(lastLocation)
                    } else if (!LocationHelper.hasLocationPermission(metroView.context)) {
                        requestDefaultLocation()
                    }
                    metroView.alpha = 1f
                    loader.visibility = View.GONE
                }
            }

        }
    }

    override fun showTab(metroTab: MetroTab) {
        // Visibility comes from the argument, or 0 when there are no arguments.
        metroTab.setVisibility(arguments?.tabVisibility ?: 0)
        metroTab.bind(model)
    }

    override fun selectPage(page: Int) {
        if (!isViewCreated()) return
        // The selected option's code doubles as the map display type; a negative code leaves the
        // map unchanged and sends no event.
        model.selectIndex(page)
        val idx = model.selected.code

        if (idx >= 0) {
            metroView.setDisplayType(idx)
            model.displayPayload.let { payload ->
                sendDisplayEvent(payload.eventName, payload.displayType)
            }
        }
    }

    private fun updateMapLocation(location: Location?) {
        // With no location the fallback point is used; otherwise the map is asked for its nearest
        // point, which may be null, and then nothing is selected.
        val target: LatLng? = if (location == null) {
            currentLatLng()
        } else {
            metroView.nearestLatLng(location.longitude, location.latitude)
        }
        if (target != null) {
            metroView.selectStationAt(target.longitude, target.latitude)
        }
    }

    private fun moveMapTo(location: Location) {
        metroView.selectNearest(location.longitude, location.latitude)
    }

    /**
     * Falls back in order: the user station on the map, the line's centre, then
     * LocationHelper.taipeiStation.
     */
    private fun currentLatLng(): LatLng =
        metroView.getUserStationLatLng() ?: model.metro.center() ?: LocationHelper.taipeiStation

    /**
     * True only when the view exists and its lifecycle has reached at least CREATED, so calls made
     * before onViewCreated or after the view is destroyed do nothing.
     */
    private fun isViewCreated(): Boolean =
        view != null && viewLifecycleOwnerLiveData.getValue()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true

    /**
     * Every event is tagged with the MRTRoute space id; extra params are added only when a map is
     * given.
     */
    private fun sendTracking(eventName: String, display: HashMap<String, String>?) {
        if (eventName.isEmpty()) {
            return
        }
        yi13nSend(eventName) {
            setSpaceId(routeType)
            display?.let { addParams(it.toMap()) }
        }
    }

    /**
     * Both the event name and the display type must be non-empty; the type is sent as one DISPLAY
     * param.
     */
    private fun sendDisplayEvent(eventName: String, displayType: String) {
        if (eventName.isEmpty()) {
            return
        }
        if (displayType.isEmpty()) {
            return
        }
        sendTracking(eventName, hashMapOf(EventParam.DISPLAY.key to displayType))
    }

    private fun sendSimpleEvent(eventName: String) {
        if (eventName.isEmpty()) return
        sendTracking(eventName, null)
    }

    private fun styleStationView(
        view: TextView,
        stop: StopInfo,
        settings: SettingsHelper,
    ) {
        // A stop with active set gets the disabled background and a disabled view; any other stop
        // gets the app's light colour and stays clickable.
        val bg: ColorDrawable = if (stop.active) {
            view.setEnabled(false)
            ColorDrawable(ContextCompat.getColor(requireContext(), R.color.station_disabled_background))
        } else {
            view.setEnabled(true)
            ColorDrawable(settings.appColorLight2)
        }
        view.background = bg
    }

    private fun bindStationText(view: TextView, stop: StopInfo) {
        val (_, stationName) =
            if (AppEnvironment.isChinese())
                Pair(stop.stopName, stop.stopName)
            else
                Pair(stop.routeName, stop.routeName)

        view.text = stationName

        // The arrow drawable is shown only for stops whose bar is enabled.
        if (stop.active) {
            view.setTextColor(ContextCompat.getColor(view.context, R.color.station_disabled_text))
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        } else {
            view.setTextColor(ContextCompat.getColor(view.context, R.color.station_text))
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_station_arrow, 0)
        
        }
    }

    companion object {
        /**
         * Stores the stop coordinates so onCreate can build lastLocation and the map starts from
         * that stop.
         */
        fun newInstance(metro: MetroLine, longitude: Double, latitude: Double, tabVisibility: Int = 0) = SVGMetroFragment(metro).apply {
            arguments = Bundle().apply {
                this.metro = metro
                this.latitude = latitude
                this.longitude = longitude
                this.tabVisibility = tabVisibility
            }
        }

        /**
         * Leaves the coordinate keys unset, so the map is placed from the device location or the
         * fallback point.
         */
        fun newInstance(metro: MetroLine, tabVisibility: Int = 0) = SVGMetroFragment(metro).apply {
            arguments = Bundle().apply {
                this.metro = metro
                this.tabVisibility = tabVisibility
            }
        }
    }
}
