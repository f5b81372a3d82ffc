/*
 * Shows StopViewModel rows in a RecyclerView and tracks which stop is nearest to the user. Each
 * row is bound with its own stop and the following one, or null for the last row. Partial payloads
 * update one row's estimation or bubble state in place, and updateNearestStop moves the
 * currentPosition flag and records selectedLocation.
 */
package app.bus.stop2

import android.location.Location
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bus.ui.AdapterRangeListener
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopViewHolder
import app.estimation2.EstimationUpdate

class StopAdapter (private val onItemClickListener: AdapterRangeListener):
    RecyclerView.Adapter<StopViewHolder>() {

    var stops: MutableList<StopViewModel> = mutableListOf<StopViewModel>()
        private set

    private fun getNextStop(position: Int): StopViewModel? {
        val nextStop = position + 1
        return if(nextStop >= stops.size) {
            null
        } else {
            stops[nextStop]
        }
    }

    override fun getItemCount(): Int {
        return stops.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        return StopViewHolder(parent, onItemClickListener)
    }

    fun getStop(position: Int): StopViewModel {
        return stops[position]
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        holder.setOnItemClickListener(onItemClickListener)
        holder.bind(getStop(position), getNextStop(position))
    }

    /**
     * Only the first payload is read: an EstimationUpdate replaces the row's estimation before
     * rebinding, a Boolean sets displayBubble and the bus id visibility, and any other type is
     * ignored.
     */
    override fun onBindViewHolder(holder: StopViewHolder, position: Int, payloads: MutableList<Any>) {
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if(payloads[0] is EstimationUpdate) {
                getStop(position).stopEstimation = payloads[0] as EstimationUpdate
                holder.rebind(getStop(position), getNextStop(position))
            } else if(payloads[0] is Boolean) {
                getStop(position).displayBubble = payloads[0] as Boolean
                holder.setBusIdVisible(payloads[0] as Boolean)
            }
        }
    }

    var selectedLocation: Pair<Int, Location>? = null
        private set

    /**
     * Reports a full removal then a full insertion instead of a diff, so every row is rebound;
     * curSize must be read before clear.
     */
    fun setStops(newStops: List<StopViewModel>) {
        val curSize = stops.size

        stops.clear()
        notifyItemRangeRemoved(0, curSize)
        stops.addAll(newStops)
        notifyItemRangeInserted(0, newStops.size)
    }

    /**
     * Clears the last row flagged as current, then flags the closest stop in range; if none is
     * closer than 500 m it returns null, leaving no row flagged and selectedLocation unchanged.
     */
    fun updateNearestStop(location: Location): Pair<Int, StopViewModel>? {
        var previousPair: Pair<Int, StopViewModel>? = null
        for(i in stops.indices.reversed()) {
            if(stops[i].currentPosition) {
                previousPair = Pair(i, stops[i])
                break
            }
        }
        if(previousPair != null) {
            previousPair.second.currentPosition = false
            notifyItemChanged(previousPair.first)
        }

        // Only stops closer than 500 m can become the current position
        var closetStopIndex = -1
        // Strict less-than: stops at 520 m and 480 m pick the 480 m one, a stop at exactly 500 m
        // is never chosen, and ties keep the earlier index.
        var closetDistance = 500f
        for(curIndex in stops.indices) {
            val distance = stops[curIndex].distanceToStop(location)
            if(distance < closetDistance) {
                closetStopIndex = curIndex
                closetDistance = distance
            }
        }

        var currentPair: Pair<Int, StopViewModel>? = null
        if(closetStopIndex != -1) {
            currentPair = Pair(closetStopIndex, stops[closetStopIndex])
        }
        if(currentPair != null) {
            currentPair.second.currentPosition = true
            notifyItemChanged(currentPair.first)
            selectedLocation = Pair(currentPair.first, location)
        }
        return currentPair
    }

}
