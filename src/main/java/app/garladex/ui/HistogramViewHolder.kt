/*
 * Caches the label, bar, icon and container views of one histogram row so the rating histogram
 * adapter can size and fill them without repeated lookups.
 */
package app.garladex.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources2.ViewIds

class HistogramViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val label: TextView = view.findViewById(ViewIds.histogramLabel)
    val bar: View = view.findViewById(ViewIds.histogramBar)
    val icon: ImageView = view.findViewById(ViewIds.histogramIcon)
    val container: View = view.findViewById(ViewIds.histogramContainer)
}
