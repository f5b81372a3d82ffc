/*
 * Builds and binds one stop row: route title, stop name, arrival estimate, bus id bubble, zone
 * separators, status marker, divider and spoken description, all taken from a StopViewModel and
 * its stopEstimation. Clicks on the row, the bus id view and the bus marker, and long clicks on
 * the row, go to an AdapterRangeListener. They arrive as onItemRangeInserted and
 * onItemRangeRemoved, with the position and the clicked view id. bind also writes back to the view
 * model: it stores the bus list in previousList and sets displayBubble when that list changed.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.transit.bus.ui.view.BusIdView
import app.estimation2.bindEstimation
import app.bus.ui.AdapterRangeListener
import app.model.Bus
import app.model.ZoneType
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.bus.stop2.StopViewModel
import java.lang.ref.WeakReference

class StopViewHolder(parent: ViewGroup, onItemClickListener: AdapterRangeListener) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutIds.stopItem, parent, false)
    ), View.OnClickListener, View.OnLongClickListener {
    private val titleView: TextView  = itemView.findViewById(ViewIds.routeTitle)
    private val arrivalTimeView: TextView = itemView.findViewById(ViewIds.arrivalTime)
    private val upperSeparator: StopSeparator = itemView.findViewById(ViewIds.upperSeparator)
    private val lowerSeparator: StopSeparator = itemView.findViewById(ViewIds.lowerSeparator)
    private val divider: View = itemView.findViewById(ViewIds.divider)
    private val stopNameLayout: BusStopNameLayout = itemView.findViewById(ViewIds.stopName)
    private val busIdView: BusIdView = itemView.findViewById(ViewIds.busId)
    private val stopBusLayout: StopBusLayout = itemView.findViewById(ViewIds.stopBus)
    private var buses: List<Bus> = emptyList()
    /**
     * Held weakly, so this holder does not keep the listener alive; once the listener is
     * collected, clicks are silently dropped.
     */
    private var callbackRef: WeakReference<AdapterRangeListener>
    private var stopName: String? = null
    /**
     * Both colours are read once, when the holder is created. highlightColor marks a selected
     * stop's name.
     */
    private val normalColor: Int = ContextCompat.getColor(parent.context, ColorResources.stopNameText)
    private val highlightColor: Int = SettingsHelper(parent.context).appColorDark

    init {
        // The lower separator keeps this text for good because bind never changes it. The upper
        // one is set again in bind, since its text varies by zone.
        lowerSeparator.setText(ResourceIds2.bufferZoneEndText)
        upperSeparator.setText(ResourceIds2.bufferZoneStartText)
        callbackRef = WeakReference(onItemClickListener)
    }

    /**
     * Maps each bus to a bubble item, with the normal icon and the bus id as text by default. A
     * low floor or FuKang bus gets the accessible icon and its type text, and a double decker gets
     * its own icon and text. A Dog note adds the dog icon and text; otherwise the note icon is
     * null with empty text. Example: a low floor bus with no note gives the accessible icon, the
     * low floor text, null and "".
     */
    private fun createBusIdViews(bl: List<Bus>): List<BusIdView.BusIdItem> {
        return bl.map {
            var noteDrawableId: Int? = null
            var noteTxt = ""
            if (it.busNote == Bus.BusFlag.Dog) {
                noteDrawableId = ResourceIds.dogIcon
                noteTxt = itemView.context.getString(ResourceIds2.dogNoteText)
            }
            var busTypeDrawableId = ResourceIds.normalBusIcon
            var busTypeTxt = it.busId
            if (it.busType == Bus.BusType.LowFloor) {
                busTypeDrawableId = ResourceIds.accessibleBusIcon
                busTypeTxt = itemView.context.getString(ResourceIds2.lowFloorBusText)
            } else if (it.busType == Bus.BusType.FuKang) {
                busTypeDrawableId = ResourceIds.accessibleBusIcon
                busTypeTxt = itemView.context.getString(ResourceIds2.fuKangBusText)
            } else if (it.busType == Bus.BusType.DoubleDecker) {
                busTypeDrawableId = ResourceIds.doubleDeckerIcon
                busTypeTxt = itemView.context.getString(ResourceIds2.doubleDeckerBusText)
            }
            BusIdView.BusIdItem(it.busId, busTypeDrawableId, busTypeTxt, noteDrawableId, noteTxt)
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(current: StopViewModel, previous: StopViewModel?) {
        this.itemView.setOnClickListener(this)
        this.itemView.setOnLongClickListener(this)
        // All three views share this handler, and onClick tells them apart by view id.
        this.busIdView.setOnClickListener(this)
        this.stopBusLayout.setOnClickListener(this)

        val stopEstimation = current.stopEstimation
        val stop = stopEstimation.stop

        titleView.text = "${stop.routeName} - ${stop.pathName}"
        stopNameLayout.stopNameTextView.text = stop.stopName ?: ""
        stopNameLayout.updateTransferInfo(stop)

        // This must run before the content description at the end, which reads the text set here.
        arrivalTimeView.bindEstimation(stopEstimation.estimate, AppEnvironment.isChinese())
        stopName = stop.stopName

        buses = stopEstimation.buses
        var busIds: List<BusIdView.BusIdItem>? = null
        // With no buses, the bubble keeps any items from an earlier bind of this recycled holder,
        // but it is hidden further down because the list is empty.
        if (!buses.isEmpty()) {
            busIds = createBusIdViews(buses)
            busIdView.setItems(busIds)
        }

        // Lists compare element by element, so any change in bus data, count or order sets
        // displayBubble back to true. That shows a bubble again even after a tap on the bus marker
        // hid it.
        val updated = current.previousList == buses
        if (!updated) {
            current.displayBubble = true
        }
        current.previousList = buses

        val zoneType = stopEstimation.zoneType
        when (zoneType) {
            ZoneType.BufferZoneStart -> {
                upperSeparator.visibility = View.VISIBLE
                upperSeparator.setText(ResourceIds2.bufferZoneStartText)
                lowerSeparator.visibility = View.GONE
            }
            // The lower separator relies on the text set in init.
            ZoneType.BufferZoneEnd -> {
                upperSeparator.visibility = View.GONE
                lowerSeparator.visibility = View.VISIBLE
            }
            ZoneType.Segmentation -> {
                upperSeparator.visibility = View.VISIBLE
                upperSeparator.setText(ResourceIds2.segmentationText)
                lowerSeparator.visibility = View.GONE
            }
            ZoneType.BufferZone -> {
                upperSeparator.visibility = View.GONE
                lowerSeparator.visibility = View.GONE
            }
            ZoneType.SingleBufferZone -> {
                upperSeparator.visibility = View.VISIBLE
                upperSeparator.setText(ResourceIds2.bufferZoneStartText)
                lowerSeparator.visibility = View.VISIBLE
            }
            else -> {
                upperSeparator.visibility = View.GONE
                lowerSeparator.visibility = View.GONE
            }
        }

        // Being the nearest location takes precedence over having buses.
        if (current.currentPosition) {
            stopBusLayout.status = StopBusLayout.Status.NearestLocation
            stopNameLayout.setTextBold(true)
        } else if (buses.isNotEmpty()) {
            stopBusLayout.status = StopBusLayout.Status.WithBus
            stopNameLayout.setTextBold(false)
        } else {
            stopBusLayout.status = StopBusLayout.Status.WithoutBus
            stopNameLayout.setTextBold(false)
        }

        // The bubble needs both buses and displayBubble to be shown.
        busIdView.visibility = if (buses.isNotEmpty() && current.displayBubble) View.VISIBLE else View.GONE
        stopNameLayout.setTextColor(if (current.selected) highlightColor else normalColor)

        // The divider is hidden after a row whose stopInfo is BufferZoneStart, SingleBufferZone or
        // Segmentation. It is also hidden on a row that is itself BufferZoneEnd or
        // SingleBufferZone, and on the first row, where previous is null. Example: a previous row
        // of BufferZoneStart hides it.
        val prevZoneType = previous?.stopInfo
        val currZoneType = current.stopInfo
        val nextSegment = prevZoneType == ZoneType.BufferZoneStart || prevZoneType == ZoneType.SingleBufferZone
        val prevSegment = currZoneType == ZoneType.BufferZoneEnd || currZoneType == ZoneType.SingleBufferZone
        val segmentation = prevZoneType == ZoneType.Segmentation
        setDividerVisible(nextSegment || prevSegment || segmentation || previous == null)

        // busIds is null when there are no buses, and then the description without a bus is used.
        // That shorter form is also used when the first bus id is empty.
        val busId = busIds?.firstOrNull()?.busId
        val time = arrivalTimeView.text ?: ""
        val title = stop.stopName ?: ""
        itemView.contentDescription = if (busId?.isNotEmpty() == true) {
            itemView.context.getString(ResourceIds2.stopDescriptionWithBus, time, title, busId)
        } else {
            itemView.context.getString(ResourceIds2.stopDescription, time, title)
        }
    }

    fun rebind(current: StopViewModel, previous: StopViewModel?) {
        bind(current, previous)
    }

    /**
     * Showing does nothing when there are no buses, and it does not look at displayBubble.
     */
    fun setBusIdVisible(visible: Boolean) {
        if (visible) {
            if (buses.isNotEmpty()) {
                busIdView.visibility = View.VISIBLE
            }
        } else {
            busIdView.visibility = View.GONE
        }
    }

    /**
     * The flag is inverted: true hides the divider, false shows it.
     */
    fun setDividerVisible(visible: Boolean) {
        divider.visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun setOnItemClickListener(onItemClickListener: AdapterRangeListener) {
        callbackRef = WeakReference(onItemClickListener)
    }

    override fun onClick(v: View) {
        callbackRef.get()?.let {
            // bindingAdapterPosition is the row's position within StopAdapter. It matches the
            // ConcatAdapter position because StopAdapter comes first there. NO_POSITION, when the
            // holder has no current position, drops the click.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                it.onItemRangeInserted(bindingAdapterPosition, v.id)
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        callbackRef.get()?.let {
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                it.onItemRangeRemoved(bindingAdapterPosition, v.id)
            }
        }
        // Returns true even when nothing was sent, so the long press is always consumed.
        return true
    }
}
