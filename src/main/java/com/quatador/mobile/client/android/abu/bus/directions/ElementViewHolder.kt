/*
 * Binds one MapFeature to a list row that shows its one-based number and its label on a selected
 * or normal background. Row clicks go to the callback with the feature that was last bound.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.MapFeature
import app.resources2.ResourceIds
import app.resources2.ViewIds
import java.util.Locale

internal class ElementViewHolder(itemView: View, private val onItemClicked: (MapFeature) -> Unit) :
    RecyclerView.ViewHolder(itemView) {
    private val indexView: TextView = itemView.findViewById(ViewIds.elementIndex)!!

    private val descriptionView: TextView = itemView.findViewById(ViewIds.elementDescription)!!

    private var element: MapFeature? = null

    fun bind(element: MapFeature, position: Int, isSelected: Boolean) {
        this.element = element
        // Position 0 shows as "1.", with digits formatted for the default locale.
        this.indexView.text = String.format(
            Locale.getDefault(),
            "%d%s",
            (position + 1),
            "."
        )
        this.descriptionView.text = element.label
        // The background is set in both branches because a recycled row may still carry the
        // previous selection.
        if (isSelected) {
            this.itemView.setBackgroundResource(ResourceIds.elementBackgroundSelected)
        } else {
            this.itemView.setBackgroundResource(ResourceIds.elementBackground)
        }
    }

    init {
        // Before the first bind, element is null, so a click does nothing.
        itemView.setOnClickListener { element?.let(onItemClicked) }
    }
}
