package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.estimation2.bindEstimation
import app.estimation2.formatMinutesString
import app.model.ArrivalStatus
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.StationCodes
import app.bus.ui.AdapterRangeListener
import java.lang.ref.WeakReference

/**
 * FavoriteViewHolder hosts the view layout for the favorites list page, and manages its layout
 * update upon the belonging model changes.
 *
 * @see com.quatador.mobile.client.android.abu.bus.favorites.FavoritesListView
 */
class FavoriteViewHolder(itemView: View, listener: AdapterRangeListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
    private val estimationView: TextView by lazy { itemView.findViewById(ViewIds.estimation) }
    private val routeView: TextView by lazy { itemView.findViewById(ViewIds.route) }
    private val subtitleView: TextView by lazy { itemView.findViewById(ViewIds.subtitle) }
    private val timeView: TextView by lazy { itemView.findViewById(ViewIds.time) }
    private val stopNameView: TextView by lazy { itemView.findViewById(ViewIds.stopName) }
    private val minutesView: TextView by lazy { itemView.findViewById(ViewIds.minutes) }

    /**
     * Held weakly so a holder does not keep the list view alive.
     */
    private var listenerRef = WeakReference(listener)
    fun bind(data: EstimationUpdate) {
        val stop = data.estimation.stop

        // bind static information
        routeView.setText(stop.routeName)
        // The path name must be set before bindEstimation, which replaces it with an error text
        // when the status is NotExisted.
        subtitleView.setText(stop.pathName)
        routeView.requestLayout()
        stopNameView.setText(stop.stopName)
        timeView.setText(StationCodes.getDisplayName(stop.provider))
        // bindEstimation builds the content description from the route, subtitle, time and stop
        // texts, so those must already be set.
        bindEstimation(data.estimation)
        setEtaMinutes(data.elapsedMillis)
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    fun setEtaMinutes(minutes: Long) {
        minutesView.setText(formatMinutesString(minutesView.getContext(), minutes))
    }

    override fun onClick(v: View) {
        val listener = listenerRef.get()
        // NO_POSITION means the holder has been removed or not yet laid out, so the click is
        // dropped.
        if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemRangeInserted(getBindingAdapterPosition(), v.getId())
        }
    }

    override fun onLongClick(v: View): Boolean {
        val listener = listenerRef.get()
        if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemRangeRemoved(getBindingAdapterPosition(), v.getId())
        }
        // Returning true consumes the long press, so no click follows it.
        return true
    }

    fun bindEstimation(estimation: Estimation) {
        estimationView.bindEstimation(estimation, AppEnvironment.isChinese())
        if (estimation.status == ArrivalStatus.NotExisted) {
            // hide time information to emphasize this is an indefinite state
            timeView.setVisibility(View.INVISIBLE)
            minutesView.setVisibility(View.INVISIBLE)
            subtitleView.setText(ResourceIds2.ETA_ERROR)
        } else {
            timeView.setVisibility(View.VISIBLE)
            minutesView.setVisibility(View.VISIBLE)
        }

        // update content description for the belonging route item.
        val contentDescriptionText = if (itemView.getTag() is String) itemView.getTag() as String else ""
        itemView.setTag(estimationView.getText() ?: "")
        updateContentDescription()

        // announce the new description when the focused item's estimation text has changed
        if (itemView.isAccessibilityFocused() && contentDescriptionText != (estimationView.getText() ?: "")) {
            val service = itemView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
            if (service is AccessibilityManager && service.isEnabled()) {
                val event = AccessibilityEvent.obtain()
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                event.setClassName(FavoriteViewHolder::class.java.getName())
                event.setPackageName(itemView.getContext().getPackageName())
                event.getText().add(itemView.getContentDescription())
                service.sendAccessibilityEvent(event)
            }
        }
    }

    /**
     * Updates the item content description for accessibility.
     */
    private fun updateContentDescription() {
        // localized strings
        val context = itemView.getContext()
        // Null texts become empty strings, so the format arguments are never null.
        val route = routeView.getText() ?: ""
        val subtitle = subtitleView.getText() ?: ""
        val time = timeView.getText() ?: ""
        val estimation = estimationView.getText() ?: ""
        val stop = stopNameView.getText() ?: ""
        itemView.setContentDescription(
            context.getString(
                ResourceIds2.favoriteItemDescription,
                route,
                subtitle,
                time,
                estimation,
                stop
            )
        )
    }

    companion object {
        fun create(parent: ViewGroup, listener: AdapterRangeListener): FavoriteViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.favoriteItem, parent, false)
            return FavoriteViewHolder(view, listener)
        }
    }
}
