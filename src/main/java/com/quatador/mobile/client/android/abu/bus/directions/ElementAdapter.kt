package com.quatador.mobile.client.android.abu.bus.directions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.MapFeature
import app.resources2.LayoutIds

/**
 * Adapter class for displaying a list of map elements.
 *
 * @property elements the list of MapElements to be displayed
 * @property onElementClicked a callback function to be invoked when an element is clicked
 */
internal class ElementAdapter(
    private val elements: List<MapFeature>,
    private val onElementClicked: (MapFeature) -> Unit,
) : RecyclerView.Adapter<ElementViewHolder>() {
    /**
     * NO_POSITION matches no index, so no row starts out selected.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onBindViewHolder(holder: ElementViewHolder, position: Int) {
        // The position passed here indexes the filtered list given to the adapter, not the
        // activity's full element list.
        holder.bind(elements[position], position, selectedPosition == position)
    }

    override fun getItemCount(): Int {
        return elements.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(LayoutIds.itemDirectionsMapElement, parent, false)
        return ElementViewHolder(itemView) {
            onElementClicked(it)
            selectedPosition = elements.indexOf(it)
            notifyDataSetChanged()
        }
    }
}
