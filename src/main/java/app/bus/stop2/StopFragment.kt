/*
 * Shows a list of stops with their estimations, keeps a selected stop and a nearest stop, and
 * scrolls the list to them. Callers pass a LiveData of updates to observeStops and push locations
 * into onLocationUpdate. applyStops either rebuilds every row or refreshes the shown rows in
 * place, then reruns the location logic. Every delayed scroll goes through one Handler, so a newer
 * request cancels one still pending. The scroll listener and onLocationUpdate show or hide the
 * back-to-nearby button using VisibleStopChecker.
 */
package app.bus.stop2

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationHelper
import app.model.Stop
import app.bus.contract.BundleParcelableDelegate
import app.estimation2.EstimationUpdate
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.util3.fadeIn
import app.util3.fadeOut
import app.view.reference.FragmentViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView

class StopFragment : Fragment() {
    companion object {
        fun newInstance(): StopFragment {
            return newInstanceWithStop(null)
        }

        fun newInstanceWithStop(stop: Stop?): StopFragment {
            val fragment = StopFragment()
            val args = Bundle()
            // with(fragment) supplies the receiver for the member extension Bundle.stop, which
            // stores the stop, or null, under bundle_key_stop.
            with(fragment) { args.stop = stop }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Any scroll-state change sets this and nothing here clears it; once it is true,
     * onLocationUpdate stops auto-scrolling to the nearest stop.
     */
    private var userScrolling = false
        private set

    /**
     * Looked up through requireView(), so it may only be read while the fragment has a view.
     */
    private val recyclerView: StopRecyclerView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<StopRecyclerView>(ViewIds.recyclerView)
    }
    private val backToNearByButton: Button by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Button>(ViewIds.backToNearByButton)
    }

    private val smoothScroller: LinearSmoothScroller by lazy { createSmoothScroller() }
    /**
     * While the list moves the button fades out; when idle it fades in only if the selected row is
     * off screen, and it is hidden when there is no adapter or selection.
     */
    private val scrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
            userScrolling = true
            if (newState != androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                backToNearByButton.fadeOut()
                return
            }
            when (VisibleStopChecker.isSelectedStopVisible(this@StopFragment.recyclerView)) {
                true -> backToNearByButton.fadeIn()
                false -> backToNearByButton.fadeOut()
                else -> backToNearByButton.visibility = View.GONE
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment and queues the delayed
     * scrolls.
     */
    private val handler = Handler()

    private var Bundle.stop: Stop? by BundleParcelableDelegate<Stop>("bundle_key_stop")

    private fun getRouteActivity(): RouteActivityV2? {
        return activity as? RouteActivityV2
    }

    private fun createSmoothScroller(): CenterSmoothScroller {
        return CenterSmoothScroller(context)
    }

    fun onLocationUpdate(location: Location) {
        if (!isAdded) return

        if (!recyclerView.hasStopAdapter) return

        // pair.first is taken as the adapter position of the nearest stop.
        val pair = recyclerView.updateNearestStop(location)
        // The button is shown only while the selected row lies outside the visible range.
        if (VisibleStopChecker.isSelectedStopVisible(recyclerView) == true) {
            backToNearByButton.visibility = View.VISIBLE
        } else {
            backToNearByButton.visibility = View.GONE
        }

        // Auto-scrolls to the nearest stop after 500 ms, but only when no row is selected and no
        // scroll-state change has occurred yet.
        if (pair != null && !recyclerView.getHasSelectedPosition() && !userScrolling) {
            smoothScrollDelayed(pair.first, 500, smoothScroller)
            backToNearByButton.visibility = View.GONE
        }
    }

    val nearbyStop: Stop?
        get() = recyclerView.nearByStop

    fun observeStops(stops: LiveData<List<EstimationUpdate>>) {
        // The observer is scoped to the fragment, so each new view lifecycle binds the stops again
        // and each stops observer ends with its view.
        viewLifecycleOwnerLiveData.observe(this) {
            bindStops(stops, it!!)
        }
    }

    private fun bindStops(stops: LiveData<List<EstimationUpdate>>, lifecycleOwner: LifecycleOwner) {
        stops.observe(lifecycleOwner) { applyStops(it!!) }
    }

    private fun applyStops(stops: List<EstimationUpdate>) {
        val adapter = recyclerView.stopAdapter ?: return

        // A first load or a list of another length sets all rows and applies the argument's
        // selection. An empty list keeps itemCount at 0, so the next update takes this path again.
        if (adapter.itemCount != stops.size) {
            val stopViewModelList = stops.map { StopViewModel(it) }
            adapter.setStops(stopViewModelList)

            val args = arguments
            val stop = args?.stop
            var selectedStopPostion = -1
            if (stop != null) {
                // If several rows share the stopId, each is selected in turn and the last index
                // wins; a match at index 3 of 5 selects row 3 and scrolls there after 50 ms.
                for ((i, update) in stops.withIndex()) {
                    if (update.estimation.stop.stopId == stop.stopId) {
                        recyclerView.setSelectedPosition(i)
                        selectedStopPostion = i
                    }
                }
            }

            // scroll to the stop passed in the arguments after a short delay
            if (selectedStopPostion != -1) {
                smoothScrollDelayed(selectedStopPostion, 50, smoothScroller)
            }
        } else {
            // Every row takes its update, so rows off screen show it when scrolled in. Attached
            // rows are then refreshed by adapter position, passing the update as payload.
            stops.forEachIndexed { i, update -> adapter.getStop(i).stopEstimation = update }
            for (i in 0 until recyclerView.getChildCount()) {
                val view = recyclerView.getChildAt(i) ?: continue

                val position = recyclerView.layoutManager?.getPosition(view) ?: -1
                // Rows with no adapter position, or beyond the end of the new list, are skipped.
                if (position == -1 || position >= stops.size) continue
                adapter.notifyItemChanged(position, stops[position])
            }

            // After each in-place refresh, the last known location recomputes the nearest stop and
            // the button state.
            LocationHelper.lastLocation?.let { onLocationUpdate(it) }
        }
    }

    private fun smoothScrollDelayed(position: Int, delayMillis: Long, scroller: LinearSmoothScroller) {
        // Clearing first means only the latest request runs; a 500 ms nearest-stop scroll replaces
        // a 50 ms selection scroll that is still pending.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ scrollTo(scroller, position) }, delayMillis)
    }

    private fun scrollTo(scroller: LinearSmoothScroller, position: Int) {
        // The cast on the next line throws ClassCastException if the layout manager is not a
        // LinearLayoutManager.
        scroller.targetPosition = position
        (recyclerView.layoutManager as LinearLayoutManager).startSmoothScroll(scroller)
    }

    private fun onBackToNearByClick(v: View?) {
        val adapter = recyclerView.stopAdapter ?: return
        val pair = adapter.selectedLocation ?: return
        // Scrolls at once, without the handler, to the row in the adapter's selectedLocation, then
        // reports the tap to RouteActivityV2 when that activity hosts the fragment.
        smoothScroller.targetPosition = pair.first
        (recyclerView.layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)

        getRouteActivity()?.trackNearbyStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.stopFragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also clears pending scrolls when the fragment itself is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops queued scrolls so none runs without a view.
        handler.removeCallbacksAndMessages(null)

        // The listener is a field that outlives the view, so it is detached here and added again
        // in onViewCreated.
        recyclerView.removeOnScrollListener(scrollListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backToNearByButton.setOnClickListener(View.OnClickListener { onBackToNearByClick(it) })
        recyclerView.addOnScrollListener(scrollListener)
    }

    class CenterSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        /**
         * Returns the shift that puts the view's center on the box's center; a box of 0..1000 and
         * a view of 1200..1400 give 500 - 1300 = -800.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}
