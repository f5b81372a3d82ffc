/*
 * Always reports a single row, inflated from the stop_placeholder layout and held in a
 * PlaceholderViewHolder.
 */
package app.bus.stop2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources2.R

class StopPlaceholderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Nothing to bind, since the placeholder row shows no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stop_placeholder, parent, false)
        return PlaceholderViewHolder(view)
    }

}
