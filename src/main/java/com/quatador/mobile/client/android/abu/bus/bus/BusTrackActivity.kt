/*
 * Shows one bus's live position on a map together with the stop list of the path it is on.
 * onCreate reads the alias and bus id from the intent, then builds a BusTracker that reports
 * TrackerStatus values through update(). Those values drive the map marker, the route download and
 * the list. The route and the path polylines come back through the view model's LiveData. The map
 * loads asynchronously, so a position that arrives before onMapReady is held in a lazy job. The
 * tracker runs between onResume and onPause.
 */
package com.quatador.mobile.client.android.abu.bus.bus

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.data.xml.PolylineXmlHandler.PathPolyline
import app.location.LocationHelper
import app.model.Bus
import app.model.Path2
import app.model.Route
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.util3.dpToPx
import androidx.core.graphics.drawable.toBitmap
import app.util3.keepScreenOn
import app.util3.requestPermissions
import app.util3.startActivitySafely
import app.util3.setActionBarTitle
import app.util3.showAlertDialog
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import bus2.BusViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.ui.IconGenerator
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import app.milavia.BusTracker
import app.milavia.TrackerStatus
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BusTrackActivity : BaseActivity(), Observer, OnMapReadyCallback {

    private val container: LinearLayout by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<LinearLayout>(ViewIds.trackContainer) }
    private val offlineTextView: TextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.offlineTextView) }
    private val loader: BusMangoLoader by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<BusMangoLoader>(ViewIds.loader) }
    private val mapPanel: FrameLayout by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<FrameLayout>(ViewIds.mapPanel) }
    private val routeTextView: TextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.routeTextView) }
    private val recyclerView: RecyclerView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<RecyclerView>(ViewIds.recyclerView) }

    /**
     * Read from the intent extras in onCreate; a missing extra becomes an empty string rather than
     * null.
     */
    private lateinit var busId: String
    private lateinit var alias: String
    /**
     * Set only by onRouteLoaded. Code that reads it before a route arrives throws, and the
     * try/catch blocks in update and addStopMarkers absorb that.
     */
    private lateinit var route: Route
    private var googleMap: GoogleMap? = null
    private var busMarker: Marker? = null
    /**
     * Kept so the markers of the previously shown path can be removed before a new set is drawn.
     */
    private val stopMarkers = mutableListOf<Marker>()
    /**
     * Built in onMapReady, so a bus marker can only get this icon once the map exists.
     */
    private var busIcon: BitmapDescriptor? = null
    /**
     * Holds the path the list and markers were last built for; onBusChanged compares its pathId to
     * decide whether the stop markers must be rebuilt.
     */
    private var selectedStop: Path2? = null

    private val viewModel: BusViewModel by viewModels()

    private lateinit var tracker: BusTracker
    /**
     * A lazy job created by onUpdated while the map is still null; onMapReady starts it.
     */
    private var updateJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = SettingsHelper(this)

        alias = intent.getStringExtra("alias") ?: ""
        busId = intent.getStringExtra("busId") ?: ""

        tracker = BusTracker(alias, busId)
        tracker.handler = Handler()
        // The tracker reports to this activity through update(); the Handler is created on the
        // main thread.
        tracker.addObserver(this)

        // Passes two callbacks to requestPermissions: one hides the loader and the other restarts
        // the tracker.
        requestPermissions(::onLoaderShown, ::onTrackerRetry)
        setContentView(LayoutIds.busTrack)
        observeViewModel()
        keepScreenOn()
        setActionBarTitle("$busId ($alias)")

        routeTextView.setBackgroundColor(settings.appColorLight)
        recyclerView.adapter = StopAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // If the map fragment is missing or has another type, the cast throws and an alert dialog
        // is shown instead of a map.
        try {
            val fragment: SupportMapFragment = supportFragmentManager.findFragmentById(ViewIds.mapFragment) as SupportMapFragment
            fragment.getMapAsync(this)
        } catch (e: Exception) {
            showAlertDialog()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {

        // 載入巴士圖示
        IconDrawable(this, MaterialIcons.md_directions_bus).apply {
            colorRes(ColorResources.iconColor)
            setStyle(Paint.Style.FILL)
            sizeDp(24)
        }.also { icon ->
            busIcon = BitmapDescriptorFactory.fromBitmap(icon.toBitmap())
        }

        // 顯示所在位置
        if (LocationHelper.hasLocationPermission(this)) {
            map.isMyLocationEnabled = true
        }

        // google地圖設定
        map.isIndoorEnabled = false
        googleMap = map
        // Replays the last position that arrived before the map existed. The job reads googleMap
        // when it runs, so at this point it sees the map that was just assigned.
        updateJob?.start()
        updateJob = null
    }

    override fun onPause() {
        super.onPause()
        tracker.stop()
    }

    override fun onResume() {
        super.onResume()
        // Without location permission the tracker is never started, so only the loader is hidden.
        if (LocationHelper.hasLocationPermission(this)) {
            tracker.start()
        } else {
            loader.visibility = View.GONE
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        try {
            // A null or non-TrackerStatus argument makes the cast throw, and the catch below
            // ignores it.
            when (arg as TrackerStatus) {
                TrackerStatus.UPDATED -> onUpdated()
                TrackerStatus.BUS_ENTER -> onBusEnter()
                TrackerStatus.BUS_CHANGED -> onBusChanged()
                TrackerStatus.BUS_EXIT -> onBusExit()
                else -> {}
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    private fun onUpdated() {
        val bus = tracker.currentBus ?: return
        // A coordinate of exactly 0.0 is treated as having no position. For example, lat 25.04
        // with lon 0.0 hides the map panel.
        if (bus.lat == 0.0 || bus.lon == 0.0) {
            mapPanel.visibility = View.GONE
        } else {
            mapPanel.visibility = View.VISIBLE
            val googleMap = googleMap
            if (googleMap != null) {
                moveBusMarker(googleMap, bus)
            } else {
                // Started once the map is ready
                updateJob = lifecycleScope.launch(start = CoroutineStart.LAZY) {
                    this@BusTrackActivity.googleMap?.let { moveBusMarker(it, bus) }
                }
            }
        }
    }

    private fun onBusEnter() {
        // With no current bus the route key falls back to 0; the language code sent is "zh" or
        // "en".
        val routeKey = tracker.currentBus?.routeKey ?: 0
        val lang = if (AppEnvironment.isChinese()) "zh" else "en"
        viewModel.downloadRoute(routeKey, lang)
    }

    private fun onBusChanged() {
        tracker.currentBus?.also { bus ->
            if (selectedStop?.pathId != bus.pathId) {
                addStopMarkers()
            }
            selectedStop = null
            // Reads the lateinit route. If this runs before onRouteLoaded, the resulting exception
            // is caught in update.
            route.pathList
                .find { it.pathId == bus.pathId }
                ?.also { path ->
                    selectedStop = path
                    (recyclerView.adapter as? StopAdapter)?.also { adapter ->
                        // update list
                        val position = path.stopList.indexOfFirst { it.stopId == bus.stopId }
                        // Index 0 is already at the top, and -1 means the stop was not found, so
                        // only positive positions scroll. For example, a bus at the fourth stop
                        // (index 3) brings that row to the top.
                        if (position > 0) {
                            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
                        }
                        // Each row is flagged true only where its stopId equals the bus's current
                        // stop, which makes the view holder draw the bus icon there.
                        adapter.submitList(path.stopList.map { StopModel(it.stopId, it.stopName, it.stopId == bus.stopId) })
                    }

                    // update text
                    routeTextView.text = route.routeName + " - " + route.findPathName(path.pathId)
                }
        }
    }

    /**
     * Clears the list and replaces the track view with the offline message.
     */
    private fun onBusExit() {
        selectedStop = null
        (recyclerView.adapter as? StopAdapter)?.also { adapter ->
            adapter.submitList(emptyList())
        }
        container.visibility = View.GONE
        offlineTextView.visibility = View.VISIBLE
        loader.visibility = View.GONE
    }

    private fun observeViewModel() {
        viewModel.routeLiveData.observe(this, ::onRouteLoaded)
        viewModel.routeLineLiveData.observe(this, ::onStopsLoaded)
    }

    /**
     * The route must be stored before onBusChanged and addStopMarkers run, because both read it.
     */
    private fun onRouteLoaded(route: Route) {
        this.route = route
        this.container.visibility = View.VISIBLE
        this.offlineTextView.visibility = View.GONE
        this.loader.visibility = View.GONE
        onBusChanged()
        // addStopMarkers clears the existing markers first, so calling it after onBusChanged does
        // not leave duplicates.
        addStopMarkers()
    }

    /**
     * Polylines are drawn only if the map already exists when the data arrives. With zIndex 0 they
     * lie below the bus marker at zIndex 1.
     */
    private fun onStopsLoaded(polylines: List<PathPolyline>) {
        val padding = dpToPx(ICON_PADDING)
        for (polyline in polylines) {
            PolylineOptions().apply {
                for (coord in polyline.coords) {
                    add(coord)
                }
                // The final width comes from padding, which is ICON_PADDING (8) converted from dp
                // to pixels.
                width(8f).zIndex(0f).width(padding.toFloat())
                color(Color.CYAN)
            }.also {
                googleMap?.addPolyline(it)
            }
        }
    }

    /**
     * The first call creates the marker and jumps the camera to zoom 15. Later calls move the
     * marker and animate to it at the user's current zoom.
     */
    private fun moveBusMarker(googleMap: GoogleMap, bus: Bus) {
        val center = LatLng(bus.lat, bus.lon)
        var isNew = false
        val m = busMarker
        if (m == null) {
            MarkerOptions()
                .icon(busIcon)
                .title(bus.busId)
                .position(center)
                .zIndex(1f)
                .also {
                    busMarker = googleMap.addMarker(it)
                    isNew = true
                }
        } else {
            m.position = center
        }

        val currentZoom = googleMap.cameraPosition.zoom
        val cameraPosition = CameraPosition.Builder()
            .target(center)
            .zoom(if (isNew) 15f else currentZoom)
            .build()
        if (isNew) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
        // Keeps the bus id title visible after each move.
        busMarker?.showInfoWindow()
    }

    private fun addStopMarkers() {
        // Returns before touching the old markers if the map or the current bus is missing, so the
        // old markers stay in that case.
        val googleMap = googleMap ?: return
        try {
            // 標記站牌
            val bus = tracker.currentBus ?: return
            // The stop markers of the path shown before are removed first.
            stopMarkers.forEach { it.remove() }
            stopMarkers.clear()
            route.pathList.find { it.pathId == bus.pathId }?.apply {
                val iconGenerator = IconGenerator(this@BusTrackActivity)
                // Labels are 1-based, so the first stop's green icon reads "1", matching the list
                // numbering.
                for ((i, stop) in stopList.withIndex()) {
                    val n = i + 1
                    iconGenerator.setStyle(IconGenerator.STYLE_GREEN)
                    val icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(n.toString()))

                    MarkerOptions()
                        .icon(icon)
                        .position(LatLng(stop.lat, stop.lon))
                        .also { googleMap.addMarker(it)?.let(stopMarkers::add) }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun onLoaderShown(notDenied: List<String>) {
        loader.visibility = View.GONE
    }

    private fun onTrackerRetry(notDenied: List<String>) {
        tracker.start()
    }

    /**
     * The list content is replaced through submitList, and DiffUtil compares the old and new
     * StopModel lists.
     */
    private class StopAdapter : ListAdapter<StopModel, StopViewHolder>(DIFF_CALLBACK) {

        override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
            holder.bind(getItem(position), position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
            // 創造 view
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.stopItem, parent, false)
            // 回傳
            return StopViewHolder(view)
        }

        companion object {
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<StopModel>() {

                override fun areItemsTheSame(oldItem: StopModel, newItem: StopModel): Boolean {
                    // StopModel is a data class, so == compares id, name and the isBusStopping
                    // flag together.
                    return oldItem == newItem
                }

                override fun areContentsTheSame(oldItem: StopModel, newItem: StopModel): Boolean {
                    return oldItem.id == newItem.id
                }
            }
        }
    }

    private class StopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * A monospace font keeps the padded numbers aligned in a column.
         */
        private val textView: TextView = view.findViewById<TextView>(ViewIds.textView).apply {
            typeface = Typeface.MONOSPACE
        }

        fun bind(item: StopModel, position: Int) {
            // %2s pads the 1-based number to two characters, so position 0 gives " 1. name" and
            // position 9 gives "10. name".
            textView.text = String.format("%2s. %s", position + 1, item.name)
            if (item.isBusStopping) {
                IconDrawable(itemView.context, MaterialIcons.md_directions_bus).apply {
                    colorRes(ColorResources.iconColor)
                    sizeDp(24)
                    textView.setCompoundDrawables(null, null, this, null)
                }
            } else {
                // Clears any icon left from a previous binding, because views are recycled.
                textView.setCompoundDrawables(null, null, null, null)
            }
        }
    }

    private data class StopModel(val id: Int, val name: String, val isBusStopping: Boolean)

    companion object {
        private const val ICON_PADDING = 8

        /**
         * The extra keys match the ones onCreate reads.
         */
        fun start(context: Context, alias: String, busId: String) {
            Intent(context, BusTrackActivity::class.java).also {
                it.putExtra("alias", alias)
                it.putExtra("busId", busId)
                context.startActivitySafely(it)
            }
        }
    }
}
