package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.resources2.DimenRes
import app.resources2.ResourceIds
import app.bus.ui.AdapterRangeListener
import app.util3.resourceToPixelSize

/**
 * FavoritesListView is a list view component for favorites specially designed for favorites page
 * context displays.
 *
 * @see EstimationUpdate
 * @see FavoritesAdapter
 */
class FavoritesListView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defAttr: Int = 0,
    val group: Int = 0
) : RecyclerView(context, attr, defAttr), AdapterRangeListener {

    /**
     * Callback interface of a set of user actions on items in FavoritesListView
     */
    interface OnItemActionListener {
        fun onItemClick(group: Int, item: EstimationUpdate)
        fun onItemLongClick(group: Int, item: EstimationUpdate)
    }

    /**
     * The parent is told to fill the screen. Children and padding are not clipped, so content
     * drawn past the bounds, such as the divider above an item, stays visible.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        clipChildren = false
        clipToPadding = false

        layoutManager = LinearLayoutManager(context)
        adapter = FavoritesAdapter(this)

        // add decorators
        l(DividerDecoration(context))

        // With no animator, inserts, removals and payload rebinds apply instantly instead of
        // animating or cross-fading.
        itemAnimator = null
    }

    fun submitEstimations(estimations: List<EstimationUpdate>) {
        (adapter as? FavoritesAdapter)?.submitList(estimations)
    }

    /**
     * FavoriteViewHolder calls this from onClick with the adapter position, and passes the clicked
     * view id as itemCount. It is forwarded as onItemClick, but only if the hosting context
     * implements OnItemActionListener.
     */
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        // The position may be stale if the list changed after the click, so it is range-checked
        // and read with getOrNull.
        if (adapter != null && adapter!!.getItemCount() > positionStart) {
            // retrieve and broadcast event
            val item = (adapter as? FavoritesAdapter)?.currentList?.getOrNull(positionStart)
            if (item != null) {
                (context as? OnItemActionListener)?.onItemClick(group, item)
            }
        }
    }

    /**
     * Reached from FavoriteViewHolder.onLongClick with the same position and view-id arguments,
     * and forwarded as onItemLongClick.
     */
    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        if (adapter != null && adapter!!.getItemCount() > positionStart) {
            // retrieve and broadcast event
            val item = (adapter as? FavoritesAdapter)?.currentList?.getOrNull(positionStart)
            if (item != null) {
                (context as? OnItemActionListener)?.onItemLongClick(group, item)
            }
        }
    }

    /**
     * Each holder keeps its listener weakly, so this adapter's strong reference is what keeps the
     * list view reachable from the holders.
     */
    private class FavoritesAdapter constructor(listener: AdapterRangeListener) : ListAdapter<EstimationUpdate, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
        private val listener: AdapterRangeListener
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // bind on view holder
            (holder as? FavoriteViewHolder)?.bind(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return FavoriteViewHolder.create(parent, listener)
        }

        /**
         * An empty payload list means a full bind. Otherwise only the first payload is applied: a
         * Long updates the minutes text, and an Estimation rebinds status and estimate time. Any
         * other type is ignored.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                (holder as? FavoriteViewHolder)?.let {
                    when (val payload = payloads[0]) {
                        is Long -> it.setEtaMinutes(payload)
                        is Estimation -> it.bindEstimation(payload)
                    }
                }
            }
        }

        companion object {
            private val DIFF_CALLBACK: DiffUtil.ItemCallback<EstimationUpdate> = object : DiffUtil.ItemCallback<EstimationUpdate>() {
                // Compares only the fields that are shown, so any difference in stop, route, path
                // name, minutes, status or estimate time counts as a change.
                override fun areContentsTheSame(oldItem: EstimationUpdate, newItem: EstimationUpdate): Boolean {
                    // check if two items have the same presentation information
                    return oldItem.estimation.stop.stopName == newItem.estimation.stop.stopName &&
                        oldItem.estimation.stop.routeName == newItem.estimation.stop.routeName &&
                        oldItem.estimation.stop.pathName == newItem.estimation.stop.pathName &&
                        // check these important since they manifest on UI.
                        oldItem.elapsedMillis == newItem.elapsedMillis &&
                        oldItem.estimation.status == newItem.estimation.status &&
                        oldItem.estimation.seconds == newItem.estimation.seconds
                }

                // Items are the same entry when stop id, route key and path id all match, even if
                // the names or timing differ.
                override fun areItemsTheSame(oldItem: EstimationUpdate, newItem: EstimationUpdate): Boolean {
                    return oldItem.estimation.stop.stopId == newItem.estimation.stop.stopId &&
                        oldItem.estimation.stop.routeKey == newItem.estimation.stop.routeKey &&
                        oldItem.estimation.stop.pathId == newItem.estimation.stop.pathId
                }

                // Status and estimate time are checked before minutes, so a change in either
                // returns the Estimation even when minutes changed too.
                override fun getChangePayload(
                    oldItem: EstimationUpdate,
                    newItem: EstimationUpdate
                ): Any? {
                    // in case of only estimation value changes, avoid full view binding.
                    if (oldItem.estimation.status != newItem.estimation.status) {
                        return newItem.estimation
                    }
                    if (oldItem.estimation.seconds != newItem.estimation.seconds) {
                        return newItem.estimation
                    }
                    if (oldItem.elapsedMillis != newItem.elapsedMillis) {
                        return newItem.elapsedMillis
                    }
                    // Reached only when none of the three fields differ, and defers to the base
                    // implementation.
                    return super.getChangePayload(oldItem, newItem)
                }
            }
        }

        init {
            this.listener = listener
        }
    }

    /**
     * Draws a divider above every item except the first, inset by the same amount on both sides.
     */
    class DividerDecoration constructor(context: Context) : RecyclerView.ItemDecoration() {
        /**
         * Loaded lazily on first use. It may be null, in which case nothing is drawn and offsets
         * are zero.
         */
        private val divider: Drawable? by lazy { createDivider(context) }
        private val inset: Int by lazy { computeInset(context) }

        private fun createDivider(context: Context): Drawable? {
            return ContextCompat.getDrawable(context, ResourceIds.divider)
        }

        private fun computeInset(context: Context): Int {
            return resourceToPixelSize(DimenRes.dividerInset, context)
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val adapter: RecyclerView.Adapter<*>? = parent.getAdapter()
            if (adapter == null || adapter.getItemCount() <= 0) {
                return
            }
            if (position > 0) {
                // Reserves the divider's height above the item: left, top, right and bottom become
                // 0, height, 0 and 0. For a divider 2 px tall, every item after the first gets a 2
                // px gap.
                outRect[0, divider?.getIntrinsicHeight() ?: 0, 0] = 0
            } else {
                outRect.setEmpty()
            }
        }

        /**
         * Fills the gap reserved in getItemOffsets. For a parent spanning 0 to 1080 with an inset
         * of 48, the divider spans 48 to 1032, ending at the child's top edge.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val drawable = divider
            if (drawable == null) {
                return
            }
            for (child in parent.children) {
                val position = parent.getChildAdapterPosition(child)
                // A check of position > 0 skips both the first item and children with no position,
                // which are -1.
                if (position > 0) {
                    canvas.save()
                    drawable.setBounds(
                        parent.getLeft() + inset,
                        child.getTop() - drawable.getIntrinsicHeight(),
                        parent.getRight() - inset,
                        child.getTop()
                    )
                    drawable.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }
}
